package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PromotionDto(
    val id: String,
    val name: String,
    val description: String?,
    /** PERCENTAGE or FIXED_AMOUNT. */
    val discountType: String,
    val discountValue: Double,
    /** PRODUCT or CATEGORY. */
    val scope: String,
    val productId: String?,
    val productName: String?,
    val categoryId: String?,
    val categoryName: String?,
    /** Status set by hand (PromotionManualStatus name). */
    val manualStatus: String,
    /** Status in force now, from the manual status, dates and caps (DRAFT, SCHEDULED, ACTIVE, PAUSED...). */
    val status: String,
    val priority: Int,
    val eligibleForOrderDiscount: Boolean,
    /** Epoch milliseconds. */
    val startsAt: Long,
    val endsAt: Long,
    val maxApplications: Int?,
    val maxDiscountCents: Long?,
    val currentApplications: Int,
    val currentDiscountCents: Long,
    val createdBy: String?,
    val createdAt: Long?,
    val updatedAt: Long?,
    val deletedAt: Long?,
    val serverUpdatedAt: String? = null,
)
