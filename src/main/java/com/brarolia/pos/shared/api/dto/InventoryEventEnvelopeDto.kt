package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Outbox payload of the inventory movement events. */
@Serializable
data class InventoryEventEnvelopeDto(
    val eventId: String,
    val tenantId: String,
    val createdAt: String,
    val eventType: String,
    val payload: InventoryMovementRequest,
)
