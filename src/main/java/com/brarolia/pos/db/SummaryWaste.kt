package com.brarolia.pos.db

/** Agregados de merma (waste) */
data class SummaryWaste(
    val waste_count: Long,
    val units_base: Double,
    val cost_rows: Long,
    val cost_cents: Long
)
