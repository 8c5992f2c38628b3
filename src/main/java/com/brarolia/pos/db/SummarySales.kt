package com.brarolia.pos.db

/** Agregados de ventas */
data class SummarySales(
    val sales_count: Long,
    val gross_cents: Long,
    val with_return_count: Long
)
