/*
 * Suspend block that replaces the repository's slots with the product ids of items, kept in list
 * order; the scope argument is unused.
 */
package com.brarolia.pos.payment.ui

import com.brarolia.pos.sync.QuickSaleProduct
import com.brarolia.pos.sync.QuickSaleRepository
import kotlinx.coroutines.CoroutineScope

internal class CollectProductIdsCoroutine(
    private val repository: QuickSaleRepository,
    private val items: List<QuickSaleProduct>,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        repository.replaceSlots(items.map { it.productId })
    }
}
