package com.brarolia.pos.db

/** Agregados de devoluciones */
data class SummaryReturns(
    val returns_count: Long,
    val refund_cents: Long
)
