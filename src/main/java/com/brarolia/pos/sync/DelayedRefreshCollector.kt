/*
 * On each emission, waits 1500 ms and then starts the owner's sync job only if its state still
 * shows online.
 */
package com.brarolia.pos.sync

import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.FlowCollector

internal class DelayedRefreshCollector(
    private val owner: SyncManager,
) : FlowCollector<Unit> {
    override suspend fun emit(value: Unit) {
        delay(1500)
        if (owner.state.value.isOnline) {
            owner.startSyncJob()
        }
    }
}
