package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Reply to an event batch: one result per posted event id. */
@Serializable
data class BatchEventResponseDto(
    val results: List<EventResult>,
) {
    @Serializable
    data class EventResult(
        val eventId: String,
        val accepted: Boolean,
        val retryable: Boolean,
        val message: String? = null,
    )
}
