package com.brarolia.pos.core.session

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Bus de "sesión revocada". El cliente HTTP lo emite al recibir
 * 401 con `X-Ventia-Session: revoked`.
 */
class SessionRevokedBus {
    private val revokedFlow = MutableSharedFlow<SessionRevoked>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val revokedEvents: SharedFlow<SessionRevoked> = revokedFlow.asSharedFlow()

    fun emitRevoked(deviceLabel: String? = null) {
        // This never suspends. If an event is still uncollected, this one replaces it. Without
        // subscribers, it is dropped.
        revokedFlow.tryEmit(SessionRevoked(deviceLabel))
    }
}
