/*
 * Body for creating a category; description and icon are nullable.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class CreateCategoryRequest(
    val name: String,
    val description: String?,
    val icon: String?,
)
