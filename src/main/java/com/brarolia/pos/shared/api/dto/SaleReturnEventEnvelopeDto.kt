/*
 * Envelope whose payload is a typed SaleReturnDto, unlike the raw JSON of sale events.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleReturnEventEnvelopeDto(
    val eventId: String,
    val tenantId: String,
    val occurredAt: String,
    val eventType: String,
    val payload: SaleReturnDto,
)
