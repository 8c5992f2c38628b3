package com.brarolia.pos.db

/** Refunds agrupados por método */
data class SumUnclosedRefundsByMethod(
    val refund_method: String,
    val total: Long
)
