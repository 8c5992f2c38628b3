/*
 * One sale line, with its quantity in the selected unit and also in the base unit; the promotion
 * and tier fields default to null and the discount and returned quantity to zero, and
 * lineTotalCents, lineDiscountCents and quantityReturned match the inputs of
 * RefundCalculator.lineRefundCents.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleItemDto(
    val id: String,
    val productId: String,
    val productName: String,
    val sku: String,
    val baseUnit: String,
    val selectedUnit: String,
    val quantity: Double,
    val quantityInBaseUnit: Double,
    val unitPriceCents: Long,
    val lineTotalCents: Long,
    val promotionId: String? = null,
    val promotionName: String? = null,
    val lineDiscountCents: Long = 0L,
    val tierApplied: String? = null,
    /** Quantity already returned, in [selectedUnit]. */
    val quantityReturned: Double = 0.0,
)
