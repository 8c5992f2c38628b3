/*
 * Pairs a payment method label with its amount in whole cents.
 */
package com.brarolia.pos.dashboard

data class PaymentRow(val method: String, val amountCents: Long)
