/*
 * Turns each Unit emission into a RefreshSession action for the login view model and ignores the
 * emitted value.
 */
package com.brarolia.pos

import com.brarolia.pos.auth.model.AuthAction
import com.brarolia.pos.auth.model.LoginViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class UnitEventForwarder(
    private val eventSink: LoginViewModel,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        eventSink.onIntent(AuthAction.RefreshSession)
    }
}
