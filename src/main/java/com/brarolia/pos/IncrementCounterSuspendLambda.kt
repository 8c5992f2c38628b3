/*
 * Revives dead outbox events when a key is given, then waits for sync, then adds one to the
 * counter state.
 */
package com.brarolia.pos

import androidx.compose.runtime.MutableState
import com.brarolia.pos.sync.OutboxRepository
import com.brarolia.pos.sync.SyncManager

internal class IncrementCounterSuspendLambda(
    private val key: String?,
    private val syncController: SyncManager,
    private val repository: OutboxRepository,
    private val counter: MutableState<Int>,
) {
    suspend fun invokeSuspend() {
        key?.let { repository.reviveDeadEvents(it) }
        syncController.awaitSync()
        // Runs only after awaitSync returns, even with a null key, so 2 becomes 3.
        assignIntValue(counter, readIntValue(counter) + 1)
    }
}
