/*
 * Adapts a list and an index-aware transform into a function of the index alone; an out-of-range
 * index throws from the list lookup.
 */
package com.brarolia.pos.product.ui

import com.brarolia.pos.shared.api.dto.ProductSummaryDto

internal class IndexedItemMapper(
    private val transform: (Int, ProductSummaryDto) -> Any,
    private val items: List<ProductSummaryDto>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = transform(index, items[index])
}
