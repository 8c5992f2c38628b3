package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Outbox payload of CUSTOMER_UPSERTED. */
@Serializable
data class CustomerUpsertedEventEnvelopeDto(
    val eventId: String,
    val storeId: String,
    val createdAt: String,
    val payload: CustomerDto,
)
