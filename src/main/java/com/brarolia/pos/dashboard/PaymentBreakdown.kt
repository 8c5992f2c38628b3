/*
 * Groups per-method payment rows with one card commission total, both in cents.
 */
package com.brarolia.pos.dashboard

data class PaymentBreakdown(val rows: List<PaymentRow>, val cardCommissionCents: Long)
