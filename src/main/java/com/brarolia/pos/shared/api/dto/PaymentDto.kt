/*
 * One payment of a sale: a method enum and an amount in cents.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PaymentDto(
    val id: String,
    val method: PaymentMethod,
    val amountCents: Long,
)
