/*
 * Stores each emitted Boolean as the owner's online flag and starts the owner's sync job when the
 * value is true.
 */
package com.brarolia.pos.sync

import kotlinx.coroutines.flow.FlowCollector

internal class LoadingStateCollector(
    private val owner: SyncManager,
) : FlowCollector<Boolean> {
    override suspend fun emit(value: Boolean) {
        owner._state.value = owner._state.value.copy(isOnline = value)
        if (value) {
            owner.startSyncJob()
        }
    }
}
