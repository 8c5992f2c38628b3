package com.brarolia.pos.home.data

import com.brarolia.pos.dashboard.Period

/** Abstracts the dashboard fetch. */
interface HomeDataSource {
    /**
     * Returns one full snapshot; only inventoryAlert and lastClose can be null.
     */
    suspend fun loadDashboard(period: Period): HomeDashboardData
}
