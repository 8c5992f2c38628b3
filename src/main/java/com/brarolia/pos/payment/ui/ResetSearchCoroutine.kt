/*
 * Clears the repository's slots, then sets the query state to null, and runs block last; if
 * clearSlots throws, neither the state nor block is touched.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.runtime.MutableState
import com.brarolia.pos.sync.QuickSaleRepository
import kotlinx.coroutines.CoroutineScope

internal class ResetSearchCoroutine(
    private val repository: QuickSaleRepository,
    private val block: suspend () -> Unit,
    private val queryState: MutableState<String?>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.clearSlots()
        queryState.value = null
        block()
    }
}
