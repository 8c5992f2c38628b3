package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** A cart with its lines and totals in cents; totalCents = subtotalCents - discountCents. */
@Serializable
data class CartStateDto(
    val cartId: String,
    val lines: List<CartLineDto>,
    val lineCount: Int,
    val subtotalCents: Long,
    val discountCents: Long = 0L,
    val totalCents: Long,
    val totalDiscountCents: Long = 0L,
    val appliedPromotionCount: Int = 0,
)
