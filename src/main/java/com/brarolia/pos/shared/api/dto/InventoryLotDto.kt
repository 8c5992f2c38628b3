package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** A cost lot; quantities in the base unit, cost in cents. */
@Serializable
data class InventoryLotDto(
    val id: String,
    val productId: String,
    val sourceMovementId: String?,
    val sourceType: String,
    val unitCostCents: Long,
    val costIsEstimated: Boolean,
    val quantityInitial: Double,
    val quantityRemaining: Double,
    val baseUnit: String,
    val receivedAt: String,
    val createdAt: String,
)
