package com.brarolia.pos.dashboard

/** Loading/loaded single state for the dashboard. */
data class HomeState(
    val isLoading: Boolean = false,
    val error: String? = null,
    val businessName: String = "",
    val userName: String = "",
    val todayIso: String = "",
    val hero: HeroToday? = null,
    val monthSales: MetricDelta? = null,
    val avgTicket: MetricDelta? = null,
    val profit: ProfitEstimate? = null,
    val inventoryAlert: InventoryAlert? = null,
    val lastClose: LastCloseDiff? = null,
    val topPeriod: Period = Period.DAY,
    val topMetric: Metric = Metric.UNITS,
    val topProducts: List<TopProduct> = emptyList(),
    val payments: PaymentBreakdown? = null,
) {
    /** True if there is a stock alert (out of stock or to reorder) or a last close. */
    val hasAlertOrClose: Boolean
        get() = (inventoryAlert?.let { it.outOfStock + it.toReorder > 0 } ?: false) || lastClose != null

    /** Top-5 ranked by the currently selected metric. */
    val rankedTopProducts: List<TopProduct>
        get() {
            // Recomputed on every read from topProducts; the when has no else, so a new Metric
            // value needs its own branch here.
            val sorted = when (topMetric) {
                // The sort is stable, so products with equal values keep their incoming order.
                Metric.UNITS -> topProducts.sortedByDescending { it.units }
                Metric.REVENUE -> topProducts.sortedByDescending { it.revenueCents }
            }
            // Fewer than five products yields them all; empty stays empty.
            return sorted.take(5)
        }
}
