/*
 * Serializable request that wraps ticket data with the customer name, store name and destination
 * email.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TicketEmailRequestDto(
    val ticketData: TicketDataDto,
    val customerName: String,
    val storeName: String,
    val email: String,
)
