package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Outbox payload of STOCK_ALERT_CONFIGURED and STOCK_POLICY_SET. */
@Serializable
data class InventoryConfigEventEnvelopeDto(
    val eventId: String,
    val tenantId: String,
    val createdAt: String,
    val eventType: String,
    val payload: InventoryConfigPayloadDto,
)
