package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Outbox payload of LOT_UPSERTED, LOT_CONSUMED and ACTIVE_LOT_SET. */
@Serializable
data class InventoryLotEventEnvelopeDto(
    val eventId: String,
    val tenantId: String,
    val occurredAt: String,
    val eventType: String,
    val payload: InventoryLotEventPayloadDto,
)
