package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Outbox payload of CUSTOM_BASE_UNIT_UPSERTED. */
@Serializable
data class CustomBaseUnitEventEnvelopeDto(
    val eventId: String,
    val deviceId: String,
    val occurredAt: String,
    val customBaseUnit: CustomBaseUnitDto,
)
