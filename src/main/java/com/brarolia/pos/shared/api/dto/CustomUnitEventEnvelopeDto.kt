package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Outbox payload of CUSTOM_UNIT_UPSERTED. */
@Serializable
data class CustomUnitEventEnvelopeDto(
    val eventId: String,
    val deviceId: String,
    val occurredAt: String,
    val customUnit: CustomUnitDto,
)
