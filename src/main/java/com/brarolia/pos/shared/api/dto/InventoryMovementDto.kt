package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** A stock movement; quantities are Doubles, direction IN or OUT. */
@Serializable
data class InventoryMovementDto(
    val id: String,
    val folio: String,
    val branchId: String,
    val productId: String,
    val productName: String,
    val productSku: String?,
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
    val userId: String,
    val userName: String?,
    val createdAt: String,
)
