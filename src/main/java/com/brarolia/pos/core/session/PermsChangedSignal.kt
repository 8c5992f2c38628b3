package com.brarolia.pos.core.session

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow

/**
 * Señala cambios de permissions_version. Cada response con `X-Ventia-Perms-Version`
 * distinto del último conocido emite un evento por este flujo.
 *
 * Buffer de un solo evento: si llegan varios antes de procesar, se conserva sólo el
 * más reciente.
 */
class PermsChangedSignal {

    private val permsFlow = MutableSharedFlow<Unit>(extraBufferCapacity = 1, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val permsEvents: SharedFlow<Unit> = permsFlow.asSharedFlow()

    fun notifyPermsChanged() {
        // This never suspends. A pending event is replaced by the newer one. With no collector
        // subscribed, the event is simply lost.
        permsFlow.tryEmit(Unit)
    }
}
