package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** startsAt/endsAt are epoch millis; a null maxApplications means no cap. */
@Serializable
data class CreatePromotionRequest(
    val name: String,
    val description: String?,
    val discountType: String,
    val discountValue: Double,
    val scope: String,
    val productId: String?,
    val categoryId: String?,
    val priority: Long,
    val startsAt: Long,
    val endsAt: Long,
    val maxApplications: Int?,
    val maxDiscountCents: Long?,
    val publishImmediately: Boolean,
)
