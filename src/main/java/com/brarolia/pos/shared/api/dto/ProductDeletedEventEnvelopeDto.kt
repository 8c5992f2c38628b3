/*
 * Product-deletion event envelope with the event id, originating device, occurrence time and
 * payload.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ProductDeletedEventEnvelopeDto(
    val eventId: String,
    val deviceId: String,
    val occurredAt: String,
    val payload: ProductDeletePayloadDto,
)
