/*
 * Toggles the pin of one product in the repository and then runs block, which is skipped if
 * togglePin throws; the scope argument is unused.
 */
package com.brarolia.pos.payment.ui

import com.brarolia.pos.sync.QuickSaleProduct
import com.brarolia.pos.sync.QuickSaleRepository
import kotlinx.coroutines.CoroutineScope

internal class SearchByItemCoroutine(
    private val repository: QuickSaleRepository,
    private val item: QuickSaleProduct,
    private val block: suspend () -> Unit,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.togglePin(item.productId)
        block()
    }
}
