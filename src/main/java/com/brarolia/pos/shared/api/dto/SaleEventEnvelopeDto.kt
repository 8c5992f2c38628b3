/*
 * Sale event envelope with a raw JsonElement payload; eventType decides how that payload is
 * decoded.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.Serializable

@Serializable
data class SaleEventEnvelopeDto(
    val eventId: String,
    val tenantId: String,
    val occurredAt: String,
    val eventType: String,
    val payload: JsonElement,
)
