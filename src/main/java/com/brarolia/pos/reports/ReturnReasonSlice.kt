/*
 * Return count and refunded cents grouped under one reason string.
 */
package com.brarolia.pos.reports

data class ReturnReasonSlice(
    val reason: String,
    val count: Long,
    val refundCents: Long
)
