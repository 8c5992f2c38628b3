package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Outbox payload of CASH_REGISTER_CLOSED. */
@Serializable
data class CashCloseEventEnvelopeDto(
    val eventId: String,
    val tenantId: String,
    val occurredAt: String,
    val payload: CashRegisterCloseRequest,
)
