/*
 * Serializable payment line of a ticket: method name and amount in cents.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class TicketPaymentLineDto(
    val method: String,
    val amountCents: Long,
)
