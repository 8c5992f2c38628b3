package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** lastCostCents: average lot cost, or the last cost when the product has no lots (then estimated). */
@Serializable
data class InventoryValuationRowDto(
    val productId: String,
    val productName: String,
    val sku: String?,
    val categoryName: String?,
    val currentStock: Double,
    val baseUnit: String,
    val lastCostCents: Long,
    val valuationCents: Long,
    val estimated: Boolean,
)
