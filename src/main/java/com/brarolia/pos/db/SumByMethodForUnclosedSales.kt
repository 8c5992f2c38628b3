package com.brarolia.pos.db

/** Totales por método */
data class SumByMethodForUnclosedSales(
    val method: String,
    val total_cents: Long
)
