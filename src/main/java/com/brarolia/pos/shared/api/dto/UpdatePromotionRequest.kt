/*
 * Serializable full promotion update: discount type and value, a scope with an optional product or
 * category, priority, a validity window, and optional caps on applications and on total discount
 * cents.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdatePromotionRequest(
    val name: String,
    val description: String?,
    val discountType: String,
    val discountValue: Double,
    val scope: String,
    val productId: String?,
    val categoryId: String?,
    val priority: Long,
    /** Epoch milliseconds. */
    val startsAt: Long,
    val endsAt: Long,
    val maxApplications: Int?,
    val maxDiscountCents: Long?,
)
