/*
 * Returned quantity of one sale line, given in its own unit and in the base unit, with the refund
 * in cents; movementId is required, while wasteMovementId and wasteCategory are nullable.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleReturnItemDto(
    val id: String,
    val returnId: String,
    val saleItemId: String,
    val productId: String,
    val productName: String,
    val sku: String?,
    val quantity: Double,
    val unit: String,
    val quantityBase: Double,
    val baseUnit: String,
    val refundAmountCents: Long,
    /** RESTOCK or WASTE. */
    val destination: String,
    /** WasteCategory code when [destination] is WASTE. */
    val wasteCategory: String?,
    val movementId: String,
    val wasteMovementId: String?,
)
