/*
 * Serializable response that holds the URL of a shared ticket.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TicketShareLinkResponseDto(
    val url: String,
)
