/*
 * Lists the category operations that can be requested as sealed data classes, so an exhaustive
 * when can handle each one without an else branch.
 */
package com.brarolia.pos.category

import com.brarolia.pos.shared.api.dto.CreateCategoryRequest
import com.brarolia.pos.shared.api.dto.UpdateCategoryRequest

sealed class CategoryIntent {
    data class LoadCategories(val search: String? = null) : CategoryIntent()
    data class CreateCategory(val request: CreateCategoryRequest) : CategoryIntent()
    data class UpdateCategory(val id: String, val request: UpdateCategoryRequest) : CategoryIntent()
    data class DeleteCategory(val id: String) : CategoryIntent()
}
