package com.brarolia.pos.home.data

import com.brarolia.pos.dashboard.HeroToday
import com.brarolia.pos.dashboard.InventoryAlert
import com.brarolia.pos.dashboard.LastCloseDiff
import com.brarolia.pos.dashboard.MetricDelta
import com.brarolia.pos.dashboard.PaymentBreakdown
import com.brarolia.pos.dashboard.ProfitEstimate
import com.brarolia.pos.dashboard.TopProduct

/** Raw result of the dashboard fetch. */
data class HomeDashboardData(
    val businessName: String,
    val userName: String,
    val todayIso: String,
    val hero: HeroToday,
    val monthSales: MetricDelta,
    val avgTicket: MetricDelta,
    val profit: ProfitEstimate,
    val inventoryAlert: InventoryAlert?,
    val lastClose: LastCloseDiff?,
    val topProducts: List<TopProduct>,
    val payments: PaymentBreakdown,
)
