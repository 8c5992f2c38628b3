package com.brarolia.pos.reports

/** One payment-method bucket (name + cents). */
data class PaymentMethodTotal(val method: String, val totalCents: Long)
