/*
 * Tests DashboardViewModel against an in-memory HomeDataSource. The source counts full loads,
 * returns two top products from the dashboard load and only the first from a period query, and can
 * be switched to make that query fail. Work runs on backgroundScope and is advanced with
 * runCurrent. The first test covers the initial load, reordering by metric, a period change, a
 * failed period reload, and reloads driven by a flow of pulled report types. The second holds the
 * dashboard load open and checks that a period chosen meanwhile is not overwritten.
 */
package com.brarolia.pos.dashboard

import com.brarolia.pos.dashboard.DashboardViewModel.DashboardAction
import com.brarolia.pos.home.data.HomeDashboardData
import com.brarolia.pos.home.data.HomeDataSource
import com.brarolia.pos.shared.sync.model.ReportType
import kotlin.test.assertEquals
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.Test

/** The Home dashboard state; the SQL side, SalesDashboardService, has its own test. */
class DashboardViewModelTest {
    private var loads = 0
    private var failTop = false
    /**
     * Café leads on revenue (9,000 against 5,000) but trails on quantity (3 against 10), so the
     * two metrics give opposite orders.
     */
    private val products = listOf(TopProduct("Café", 3.0, 9_000), TopProduct("Pan", 10.0, 5_000))

    private val source = object : HomeDataSource {
        override suspend fun loadDashboard(period: Period): HomeDashboardData {
            loads++
            return HomeDashboardData(
                "Tienda", "Ana", "2026-03-02", HeroToday(12_000, 4, 20.0), MetricDelta(50_000, null, "mes anterior"),
                MetricDelta(3_000, -10.0, "semana pasada"), ProfitEstimate(0, 0.0, locked = true), InventoryAlert(1, 2), null,
                products, PaymentBreakdown(listOf(PaymentRow("CASH", 12_000)), 0),
            )
        }

        // Returns a single product, so a list of size 1 marks data that came from a period query
        // rather than from the dashboard load.
        override suspend fun loadTopProductsForPeriod(period: Period): List<TopProduct> =
            if (failTop) error("sin datos") else products.take(1)
    }

    @Test
    fun `the dashboard loads, ranks the top products by the chosen metric, and reloads when sales are pulled`() = runTest {
        val pulled = MutableSharedFlow<ReportType>()
        val vm = DashboardViewModel(source, backgroundScope, pulled)
        vm.dispatch(DashboardAction.Start)
        // runCurrent runs only the tasks due at the current virtual time, which is enough here
        // because none of these loads delay.
        testScheduler.runCurrent()

        val state = vm.state.value
        assertEquals(HeroToday(12_000, 4, 20.0) to InventoryAlert(1, 2), state.hero to state.inventoryAlert)
        // Before any metric is chosen the order is Pan then Café, matching quantities of 10 over
        // 3.
        assertEquals(listOf("Pan", "Café"), state.rankedTopProducts.map { it.name })
        vm.dispatch(DashboardAction.SelectTopMetric(Metric.REVENUE))
        // The new order is visible without advancing the clock, so reranking happens on dispatch
        // and no load is needed.
        assertEquals(listOf("Café", "Pan"), vm.state.value.rankedTopProducts.map { it.name })

        vm.dispatch(DashboardAction.SelectTopPeriod(Period.WEEK))
        testScheduler.runCurrent()
        assertEquals(Period.WEEK to 1, vm.state.value.topPeriod to vm.state.value.topProducts.size)

        // A failed reload keeps the list and shows the error until dismissed.
        failTop = true
        vm.dispatch(DashboardAction.SelectTopPeriod(Period.MONTH))
        testScheduler.runCurrent()
        // The failed MONTH reload keeps the one-item WEEK list and sets error to the exception's
        // message.
        assertEquals("sin datos" to 1, vm.state.value.error to vm.state.value.topProducts.size)
        vm.dispatch(DashboardAction.DismissError)

        // Only the SALES emission reloads: loads goes from 1 to 2, and the PROMOTIONS emission
        // adds none.
        pulled.emit(ReportType.PROMOTIONS)
        pulled.emit(ReportType.SALES)
        testScheduler.runCurrent()
        assertEquals(2, loads)
    }

    @Test
    fun `a dashboard load that ends after the top period changed keeps that period's list`() = runTest {
        // Keeps the dashboard load suspended until the period change has been handled.
        val gate = CompletableDeferred<Unit>()
        val slow = object : HomeDataSource by source {
            override suspend fun loadDashboard(period: Period): HomeDashboardData = gate.await().let { source.loadDashboard(period) }
        }
        val vm = DashboardViewModel(slow, backgroundScope)
        vm.dispatch(DashboardAction.Start)
        vm.dispatch(DashboardAction.SelectTopPeriod(Period.WEEK))
        testScheduler.runCurrent()
        gate.complete(Unit)
        testScheduler.runCurrent()
        // Had the late dashboard load won, its two products would have replaced the list. A size
        // of 1 shows the WEEK result was kept.
        assertEquals(Period.WEEK to 1, vm.state.value.topPeriod to vm.state.value.topProducts.size)
    }
}
