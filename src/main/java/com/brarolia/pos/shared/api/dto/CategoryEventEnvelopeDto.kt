package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Outbox payload of CATEGORY_UPSERTED. */
@Serializable
data class CategoryEventEnvelopeDto(
    val eventId: String,
    val deviceId: String,
    val occurredAt: String,
    val payload: CategoryDto,
)
