package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PriceTierDto(
    val id: String,
    val minQuantity: Double,
    /** Null means no upper bound. */
    val maxQuantity: Double?,
    val pricePerUnit: Double,
)
