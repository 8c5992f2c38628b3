package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Outbox payload of CAJA_SHIFT_OPENED. */
@Serializable
data class CajaShiftOpenedEventEnvelopeDto(
    val eventId: String,
    val tenantId: String,
    val createdAt: String,
    val payload: CajaShiftDto,
)
