/*
 * Changes to a promotion's application count and its discount total in cents.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PromotionUsagePayload(
    val promotionId: String,
    val applicationsDelta: Int,
    val discountDeltaCents: Long,
)
