/*
 * Toggles the pin of one product in the repository, then sets the enabled flag to false, empties
 * the query and finally runs block. The state writes happen only after togglePin returns, so if it
 * throws, neither the state nor block is touched.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.runtime.MutableState
import com.brarolia.pos.sync.QuickSaleProduct
import com.brarolia.pos.sync.QuickSaleRepository
import kotlinx.coroutines.CoroutineScope

internal class ResetStateCoroutine(
    private val repository: QuickSaleRepository,
    private val item: QuickSaleProduct,
    private val block: suspend () -> Unit,
    private val enabledState: MutableState<Boolean>,
    private val queryState: MutableState<String>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.togglePin(item.productId)
        enabledState.value = false
        queryState.value = ""
        block()
    }
}
