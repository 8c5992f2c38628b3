/*
 * When readFlagOn reports the flag as on, this navigates the host controller to the Login route
 * and only then writes false back into the flag.
 */
package com.brarolia.pos

import androidx.compose.runtime.MutableState
import androidx.navigation.NavHostController
import com.brarolia.pos.navigation.AppRoute
import com.brarolia.pos.navigation.RouteNavigator

internal class ResetFlagSuspendLambda(
    private val scope: NavHostController,
    private val flag: MutableState<Boolean>,
) {
    suspend fun invokeSuspend() {
        if (readFlagOn(flag)) {
            RouteNavigator.navigate(scope, AppRoute.Login)
            assignFlag(flag, false)
        }
    }
}
