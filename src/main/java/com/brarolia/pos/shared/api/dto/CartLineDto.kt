package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** A cart line; quantities are Doubles, money whole cents. Promotion fields stay unset without a promotion. */
@Serializable
data class CartLineDto(
    val lineId: String,
    val productId: String,
    val productName: String,
    val sku: String,
    val baseUnit: String,
    val selectedUnit: String,
    val quantity: Double,
    val quantityInBaseUnit: Double,
    val unitPriceCents: Long,
    val lineTotalCents: Long,
    val tierApplied: String?,
    val promotionId: String? = null,
    val promotionName: String? = null,
    val lineDiscountCents: Long = 0L,
    val discountedLineTotalCents: Long? = null,
)
