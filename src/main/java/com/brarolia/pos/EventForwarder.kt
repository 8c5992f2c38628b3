/*
 * Turns each collected SessionRevoked event into a ForceLoggedOut action for the login view model,
 * carrying over that event's device label.
 */
package com.brarolia.pos

import com.brarolia.pos.core.session.SessionRevoked
import com.brarolia.pos.auth.model.AuthAction
import com.brarolia.pos.auth.model.LoginViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class EventForwarder(
    private val eventSink: LoginViewModel,
) : FlowCollector<SessionRevoked> {
    override suspend fun emit(value: SessionRevoked) {
        eventSink.onIntent(AuthAction.ForceLoggedOut(value.deviceLabel))
    }
}
