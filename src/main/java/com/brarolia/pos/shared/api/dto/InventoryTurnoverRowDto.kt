package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** daysOfSupply is null when nothing sold. */
@Serializable
data class InventoryTurnoverRowDto(
    val productId: String,
    val productName: String,
    val sku: String,
    val avgStock: Double,
    val unitsSold: Double,
    val turnoverRate: Double,
    val daysOfSupply: Double?,
)
