package com.brarolia.pos

import androidx.compose.runtime.MutableState
import com.brarolia.pos.sync.OutboxRepository

internal class LoadValueSuspendLambda(
    private val key: String?,
    private val repository: OutboxRepository,
    private val valueState2: MutableState<Long>,
) {
    /**
     * The result replaces whatever valueState2 held before, including with zero.
     */
    suspend fun invokeSuspend() {
        // Without a key the stored value falls back to zero.
        assignLongValue(valueState2, key?.let { repository.countDead2(it) } ?: 0L)
    }
}
