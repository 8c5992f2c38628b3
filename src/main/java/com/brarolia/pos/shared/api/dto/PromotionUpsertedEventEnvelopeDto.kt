/*
 * Envelope carrying a full PromotionDto snapshot, scoped by tenant rather than by device.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PromotionUpsertedEventEnvelopeDto(
    val eventId: String,
    val tenantId: String,
    val occurredAt: String,
    val payload: PromotionDto,
)
