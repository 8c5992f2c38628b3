package com.brarolia.pos.core.session

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Señala cambios de tenure de caja. Cada response con `X-Enaro-Caja-Tenure: false` emite
 * un evento por este flujo.
 *
 * Buffer de un solo evento: si llegan varios antes de que un collector procese, se
 * conserva sólo el más reciente.
 */
class CajaTenureSignal {

    private val tenureFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val tenureEvents: SharedFlow<Unit> = tenureFlow.asSharedFlow()

    fun notifyTenureChanged() {
        // This never suspends. A pending event is replaced by the newer one. With no collector
        // subscribed, the event is simply lost.
        tenureFlow.tryEmit(Unit)
    }
}
