/*
 * Report-wide profit totals; waste cost may be null and reversed revenue defaults to zero.
 */
package com.brarolia.pos.reports

data class ProfitSummary(
    val netRevenueCents: Long,
    val cogsCents: Long,
    val grossProfitCents: Long,
    val marginPct: Double,
    val wasteCostCents: Long?,
    val estimatedLinePct: Double,
    val reversedRevenueCents: Long = 0L,
)
