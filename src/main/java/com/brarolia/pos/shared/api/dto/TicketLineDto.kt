/*
 * Serializable printed ticket line with quantity, unit, unit price and line total in cents. The
 * SKU, line discount, promotion label and base-unit fields have defaults, so payloads without them
 * still decode.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TicketLineDto(
    val productName: String,
    val quantity: Double,
    /** Blank for lines that print name and amount only. */
    val unit: String,
    val unitPriceCents: Long,
    val lineTotalCents: Long,
    val sku: String? = null,
    val lineDiscountCents: Long = 0L,
    val promotionLabel: String? = null,
    val baseUnit: String? = null,
    val quantityInBase: Double? = null,
)
