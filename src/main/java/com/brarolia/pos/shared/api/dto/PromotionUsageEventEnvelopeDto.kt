/*
 * Tenant-scoped envelope that carries a PromotionUsagePayload for one promotion.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PromotionUsageEventEnvelopeDto(
    val eventId: String,
    val tenantId: String,
    val occurredAt: String,
    val payload: PromotionUsagePayload,
)
