/*
 * Serializable request carrying ticket data and the store name to obtain a share link.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TicketShareLinkRequestDto(
    val ticketData: TicketDataDto,
    val storeName: String,
)
