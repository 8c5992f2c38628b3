package com.brarolia.pos

import androidx.compose.runtime.MutableState
import com.brarolia.pos.sync.OutboxRepository

internal class LoadValueSuspendLambda(
    private val key: String?,
    private val repository: OutboxRepository,
    private val deadCountState: MutableState<Long>,
) {
    /**
     * The result replaces whatever deadCountState held before, including with zero.
     */
    suspend fun invokeSuspend() {
        // Without a key the stored value falls back to zero.
        assignLongValue(deadCountState, key?.let { repository.countDead(it) } ?: 0L)
    }
}
