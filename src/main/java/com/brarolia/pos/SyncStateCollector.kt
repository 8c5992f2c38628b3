/*
 * Routes each SessionEvent to one of three Boolean states: the free-device notice goes to
 * connectionFlag, a revoked-session notice to offlineFlag, and logout to errorFlag, with true
 * passed every time.
 */
package com.brarolia.pos

import androidx.compose.runtime.MutableState
import com.brarolia.pos.auth.model.SessionEvent
import kotlinx.coroutines.flow.FlowCollector

internal class SyncStateCollector(
    private val connectionFlag: MutableState<Boolean>,
    private val offlineFlag: MutableState<Boolean>,
    private val errorFlag: MutableState<Boolean>,
) : FlowCollector<SessionEvent> {
    override suspend fun emit(value: SessionEvent) {
        when (value) {
            SessionEvent.ShowFreeDeviceNotice -> enableFlag(connectionFlag, true)
            is SessionEvent.SessionRevokedNotice -> disableFlag(offlineFlag, true)
            SessionEvent.LoggedOut -> assignFlag(errorFlag, true)
        }
    }
}
