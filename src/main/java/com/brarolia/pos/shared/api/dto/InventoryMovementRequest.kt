package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** The movement sent in an inventory event. */
@Serializable
data class InventoryMovementRequest(
    val id: String,
    val folio: String,
    val branchId: String,
    val productId: String,
    val movementType: String,
    val direction: String,
    val quantity: Double,
    val unit: String,
    val quantityBase: Double,
    val baseUnit: String,
    val stockBefore: Double,
    val stockAfter: Double,
    val costPerUnitCents: Long?,
    val reference: String?,
    val notes: String?,
    val saleId: String?,
    val saleItemId: String?,
    val userId: String,
    val createdAt: String,
)
