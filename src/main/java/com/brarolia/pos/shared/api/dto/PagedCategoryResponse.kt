/*
 * Shorthand for a page of CategoryDto in the generic PagedResponse shape.
 */
package com.brarolia.pos.shared.api.dto

typealias PagedCategoryResponse = PagedResponse<CategoryDto>
