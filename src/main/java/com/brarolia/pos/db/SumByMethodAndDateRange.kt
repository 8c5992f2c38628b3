package com.brarolia.pos.db

/** Total cobrado por método de pago. */
data class SumByMethodAndDateRange(
    val method: String,
    val total: Long
)
