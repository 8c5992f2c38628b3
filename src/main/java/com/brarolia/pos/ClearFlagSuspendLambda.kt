/*
 * When readFlag reports the flag as set, this navigates the host controller to the Login route and
 * leaves the flag itself unchanged.
 */
package com.brarolia.pos

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brarolia.pos.navigation.AppRoute
import com.brarolia.pos.navigation.RouteNavigator

internal class ClearFlagSuspendLambda(
    private val scope: NavHostController,
    private val flag: MutableState<Boolean>,
) {
    suspend fun invokeSuspend() {
        if (readFlag(flag)) RouteNavigator.navigate(scope, AppRoute.Login)
    }
}
