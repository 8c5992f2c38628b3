package com.brarolia.pos.product.ui

import com.brarolia.pos.shared.api.dto.ProductSummaryDto

/** El tipo de contenido es siempre null; solo se lee el elemento del índice. */
internal class IndexedItemReader(private val items: List<ProductSummaryDto?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        @Suppress("UNUSED_VARIABLE")
        val item = items[index]
        return null
    }
}
