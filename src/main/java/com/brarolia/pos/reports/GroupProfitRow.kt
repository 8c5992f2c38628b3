package com.brarolia.pos.reports

/**
 * A line of a profitability report, grouped under one label.
 */
data class GroupProfitRow(
    val label: String,
    val productCount: Int,
    val unitsSold: Double,
    val revenueCents: Long,
    val costCents: Long,
    val profitCents: Long,
    /** Margin, in percent. */
    val marginPct: Double,
)
