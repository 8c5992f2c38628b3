/*
 * Screen states for the product list: loading, one page of products with counts and plan limit, or
 * an error message.
 */
package com.brarolia.pos.category

import com.brarolia.pos.shared.api.dto.ProductSummaryDto

sealed class ProductListState {
    data object Loading : ProductListState()
    /**
     * activeCount falls back to totalCount when it is not given.
     */
    data class ProductList(
        val products: List<ProductSummaryDto>,
        val totalCount: Long,
        val activeCount: Long = totalCount,
        val planLimit: Int,
        val page: Int,
        val totalPages: Int
    ) : ProductListState()
    data class Error(val message: String) : ProductListState()
}
