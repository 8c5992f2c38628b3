package com.brarolia.pos.reports

/** Period-level metrics for the comparison totals row. */
data class PeriodMetrics(val revenueCents: Long, val units: Double, val salesCount: Long) {
    /**
     * Integer division truncates, e.g. 1000 over 3 sales gives 333; zero sales gives 0.
     */
    val averageRevenueCents: Long get() = if (salesCount > 0) revenueCents / salesCount else 0L
}
