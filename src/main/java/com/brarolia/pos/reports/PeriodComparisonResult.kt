/*
 * Holds both periods' totals plus the sorted per-key comparison rows.
 */
package com.brarolia.pos.reports

data class PeriodComparisonResult(
    val totalsA: PeriodMetrics,
    val totalsB: PeriodMetrics,
    val rows: List<ComparisonRow>,
)
