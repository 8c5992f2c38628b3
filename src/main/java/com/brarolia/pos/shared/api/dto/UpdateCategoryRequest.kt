/*
 * Serializable partial update of a category; every field defaults to null, so a sender can omit
 * any field it does not set.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateCategoryRequest(
    val name: String? = null,
    val description: String? = null,
    val icon: String? = null,
    val isActive: Boolean? = null,
)
