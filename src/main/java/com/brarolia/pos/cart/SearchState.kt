/*
 * Query, results and dropdown state of the product search.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.shared.api.dto.ProductSearchResultDto

data class SearchState(
    val query: String = "",
    val results: List<ProductSearchResultDto> = emptyList(),
    val selectedIndex: Int = -1,
    val isDropdownVisible: Boolean = false,
    val notFoundBarcode: String? = null,
)
