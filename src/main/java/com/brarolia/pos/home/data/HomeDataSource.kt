/*
 * Suspending fetch contract for the dashboard: a full snapshot, or only the top-product list for
 * one period.
 */
package com.brarolia.pos.home.data

import com.brarolia.pos.dashboard.Period
import com.brarolia.pos.dashboard.TopProduct

/** Abstracts the dashboard fetch. */
interface HomeDataSource {
    suspend fun loadDashboard(period: Period): HomeDashboardData

    /**
     * HomeState.rankedTopProducts later sorts this list by the selected metric and keeps the first
     * five.
     */
    suspend fun loadTopProductsForPeriod(period: Period): List<TopProduct>
}
