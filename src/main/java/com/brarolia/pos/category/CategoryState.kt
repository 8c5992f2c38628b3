/*
 * Holds exactly one of three category states: loading, a list with a separately stored total
 * count, or an error message.
 */
package com.brarolia.pos.category

import com.brarolia.pos.shared.api.dto.CategoryDto

sealed class CategoryState {
    data object Loading : CategoryState()
    data class CategoryList(val categories: List<CategoryDto>, val totalCount: Long) : CategoryState()
    data class Error(val message: String) : CategoryState()
}
