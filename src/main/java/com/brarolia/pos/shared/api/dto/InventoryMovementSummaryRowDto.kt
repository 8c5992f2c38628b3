/*
 * A summary row with the movement count and total quantity for one type and direction within a
 * date range.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class InventoryMovementSummaryRowDto(
    val movementType: String,
    val direction: String,
    val totalMovements: Int,
    val totalQuantity: Double,
    val dateFrom: String,
    val dateTo: String,
)
