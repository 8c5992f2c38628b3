package com.brarolia.pos.shared.api.dto

import kotlinx.datetime.Instant
import kotlinx.serialization.Serializable

/** A catalog category; usageCount counts its active products. */
@Serializable
data class CategoryDto(
    val id: String,
    val name: String,
    val description: String? = null,
    val icon: String? = null,
    val isActive: Boolean,
    val usageCount: Int,
    val updatedAt: Instant,
)
