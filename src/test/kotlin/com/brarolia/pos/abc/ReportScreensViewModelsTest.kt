/*
 * Drives each report's view model over ReportFixture's two-day SQLite data, with days D1 and D2,
 * and checks the figures and the export names. Tests first add their own rows through fx.sql and
 * then build the view models, so the queries see those rows. View models that take backgroundScope
 * launch their loads there, so each batch of actions goes through the run helper, which then runs
 * the scheduler. The comparison presenter takes no scope; it runs on Dispatchers.Main, which is
 * set to an unconfined test dispatcher and reset after each test.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.MetaProvider
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.reports.DeadStockReportRepository
import com.brarolia.pos.reports.DiscountReportRepository
import com.brarolia.pos.reports.InventoryReportRepository
import com.brarolia.pos.reports.PeriodComparisonRepository
import com.brarolia.pos.reports.ProfitReportRepository
import com.brarolia.pos.reports.ReportFixture
import com.brarolia.pos.reports.ReportFixture.Companion.D1
import com.brarolia.pos.reports.ReportFixture.Companion.D2
import com.brarolia.pos.reports.ReturnsReportRepository
import com.brarolia.pos.reports.SalesByUnitRepository
import java.io.File
import kotlin.test.assertEquals
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Each report's view model over the two-day fixture (see ReportFixture). */
@OptIn(ExperimentalCoroutinesApi::class)
class ReportScreensViewModelsTest {
    @TempDir lateinit var dir: File
    /**
     * A fixed store name and date keep the export documents the same from run to run.
     */
    private val meta = object : MetaProvider { override suspend fun loadMeta() = ReportMeta("Tienda", generatedAt = "hoy") }
    private val fx by lazy { ReportFixture(dir) }

    /**
     * Undoes the setMain made by the comparison test, so that dispatcher does not leak into later
     * tests.
     */
    @AfterEach fun tearDown() = Dispatchers.resetMain()

    /**
     * Runs the dispatches, then runCurrent executes every task already queued on the test
     * scheduler, so the loads they launched finish before the assertions read the state.
     */
    private fun TestScope.run(block: () -> Unit) { block(); testScheduler.runCurrent() }

    @Test
    fun `unit, returns and discount reports total the chosen days`() = runTest {
        // Adds one returned piece of Pan, refunding 500, against sale line s2-1.
        fx.sql("INSERT INTO sale_return_item(id, return_id, sale_item_id, product_id, product_name, quantity, unit, quantity_base, base_unit, " +
            "refund_amount_cents, destination, movement_id) VALUES ('ri1', 'r1', 's2-1', 'p2', 'Pan', 1, 'PIEZA', 1, 'PIEZA', 500, 'RESTOCK', 'm1')")
        // Puts a 300 promotion discount on the same line s2-1, so all three reports see it.
        fx.sql("UPDATE sale_item SET promotion_id = 'pr1', promotion_name = '2x1 Pan', line_discount_cents = 300 WHERE id = 's2-1'")
        val unit = UnitSalesViewModel(SalesByUnitRepository(fx.db), meta, backgroundScope)
        val returns = ReturnsReportViewModel(ReturnsReportRepository(fx.db), meta, backgroundScope)
        val discounts = DiscountReportViewModel(DiscountReportRepository(fx.db), meta, backgroundScope)
        run {
            unit.dispatch(UnitSalesViewModel.Intent.SetDateFrom(D1)); unit.dispatch(UnitSalesViewModel.Intent.SetDateTo(D2))
            returns.dispatch(ReturnsReportViewModel.ReturnsIntent.SetDateFrom(D1)); returns.dispatch(ReturnsReportViewModel.ReturnsIntent.SetDateTo(D2))
            discounts.onAction(DiscountReportViewModel.ReportAction.SetDateFrom(D1)); discounts.onAction(DiscountReportViewModel.ReportAction.SetDateTo(D2))
        }
        // The `!!` relies on the load having finished inside run; with no result yet it would
        // throw here rather than fail an assertion.
        val u = unit.state.value.result!!
        // The 300 promotion discount comes off the revenue.
        assertEquals(listOf(Triple("PIEZA", 6.0, 5700L)), u.rows.map { Triple(it.unit, it.qtySold, it.revenueCents) })
        val r = returns.stateFlow.value.result!!
        // One return refunding the 500 inserted above.
        assertEquals(listOf(1L, 500L), listOf(r.returnCount, r.refundCents))
        // One return over the fixture's two sales gives 50.0.
        assertEquals(50.0, r.returnRatePct)
        assertEquals("Pan" to "DEFECTIVE", r.topProductName to r.topReason)
        val d = discounts.uiState.value.result!!
        assertEquals(listOf("2x1 Pan" to 300L), d.rows.map { it.promoName to it.discountCents })
        // Only one sale carries a discounted line, so one sale counts as discounted.
        assertEquals(1L, d.salesWithDiscount)

        run { returns.dispatch(ReturnsReportViewModel.ReturnsIntent.Export(ExportFormat.PDF)) }
        // The export document holds one row per return, and there is one return.
        assertEquals(1, (returns.effects.first() as ReturnsReportViewModel.ExportEffect.Export).doc.rows.size)
    }

    @Test
    fun `the comparison sets period B against period A by category`() = runTest {
        // With Main unconfined, each dispatch below runs to completion at once, so the state can
        // be read without runCurrent.
        Dispatchers.setMain(UnconfinedTestDispatcher(testScheduler))
        val p = ComparisonReportPresenter(PeriodComparisonRepository(fx.db), meta)
        listOf(ComparisonReportPresenter.Action.SetPeriodAStart(D1), ComparisonReportPresenter.Action.SetPeriodAEnd(D1),
            ComparisonReportPresenter.Action.SetPeriodBStart(D2), ComparisonReportPresenter.Action.SetPeriodBEnd(D2)).forEach(p::dispatch)
        val result = p.state.value.result!!
        // Period A is D1 and period B is D2, and each brings in 3000.
        assertEquals(3000L to 3000L, result.totalsA.revenueCents to result.totalsB.revenueCents)
        // Compared as a set, so row order is not checked. Bebidas falls from 3000 to 1500, and
        // Panadería rises from 0 to 1500, making up B's 3000.
        assertEquals(setOf(Triple("Bebidas", 3000L, 1500L), Triple("Panadería", 0L, 1500L)),
            result.rows.map { Triple(it.concept, it.valueACents, it.valueBCents) }.toSet())
        p.dispatch(ComparisonReportPresenter.Action.Export(ExportFormat.XLSX))
        val export = p.events.first() as ComparisonReportPresenter.ExportRequest.Document
        // Both dates in the name are D2, which is period B's start and end, so the name follows
        // period B.
        assertEquals("comparativo_${D2}_$D2.xlsx", export.fileName)
    }

    @Test
    fun `inventory reports show stock status and valuation, and dead stock lists what has not sold`() = runTest {
        fx.sql("INSERT INTO cached_product(id, name, sku, base_unit, updated_at) VALUES ('p3', 'Harina', 'SKU-p3', 'KG', 'x')")
        // Harina has 10 kg against a minimum of 20, so it is LOW; Café has 5 against 1, so it is
        // OK. Pan gets no stock row here and is expected as OUT.
        fx.sql("INSERT INTO cached_stock_level(product_id, quantity, unit, minimum_stock, updated_at) VALUES ('p3', 10, 'KG', 20, 'x'), ('p1', 5, 'PIEZA', 1, 'x')")
        // One lot of 10 kg of Harina at 200 a kg, which gives the valuation checked below.
        fx.sql("INSERT INTO inventory_lot(id, product_id, source_type, unit_cost_cents, quantity_initial, quantity_remaining, base_unit, received_at, created_at) " +
            "VALUES ('l1', 'p3', 'PURCHASE', 200, 10, 10, 'KG', 'x', 'x')")
        val inventory = InventoryReportViewModel(InventoryReportRepository(fx.db), backgroundScope, meta)
        run { inventory.onAction(InventoryReportViewModel.Action.Load) }
        assertEquals(setOf("Harina" to "LOW", "Café" to "OK", "Pan" to "OUT"), inventory.state.value.stockRows.map { it.productName to it.status }.toSet())
        // "har" matches "Harina", so the search ignores case and keeps only Harina.
        run { inventory.onAction(InventoryReportViewModel.Action.SetSearch("har")) }
        assertEquals(listOf("Harina"), inventory.state.value.stockRows.map { it.productName })
        run { inventory.onAction(InventoryReportViewModel.Action.SelectType(InventoryReportViewModel.ReportType.VALUATION)) }
        // 10 kg remaining times 200 gives 2000.
        assertEquals(2000L, inventory.state.value.valuationRows.first { it.productName == "Harina" }.valuationCents)

        val dead = DeadStockViewModel(DeadStockReportRepository(fx.db), meta, backgroundScope)
        // Start loads with the view model's default window, with no dates set.
        run { dead.onAction(DeadStockViewModel.Action.Start) }
        // Café last sold in 2024 and Harina never: both are 90+ days without a sale; Café has no lot or purchase cost.
        assertEquals(setOf("Café" to 0L, "Harina" to 2000L), dead.state.value.result!!.rows.map { it.productName to it.immobilizedValueCents }.toSet())
    }

    @Test
    fun `profit costs each sale line by its lot, estimates what has no lot and ranks products by profit`() = runTest {
        // Café lot lc1 costs 1000 a piece; 3 of its 10 pieces have been used.
        fx.sql("INSERT INTO inventory_lot(id, product_id, source_type, unit_cost_cents, quantity_initial, quantity_remaining, base_unit, received_at, created_at) " +
            "VALUES ('lc1', 'p1', 'INITIAL', 1000, 10, 7, 'PIEZA', 'x', 'x')")
        // Café lines use 2 and 1 pieces from lc1 at 1000 each. Pan's line uses 3 at 200 with no
        // lot and is flagged as estimated.
        fx.sql("INSERT INTO lot_consumption(id, lot_id, product_id, sale_id, sale_item_id, quantity, unit_cost_cents, is_estimated, consumed_at) VALUES " +
            "('c1', 'lc1', 'p1', 's1', 's1-0', 2, 1000, 0, 'x'), ('c2', 'lc1', 'p1', 's2', 's2-0', 1, 1000, 0, 'x'), ('c3', NULL, 'p2', 's2', 's2-1', 3, 200, 1, 'x')")
        val vm = CostViewModel(ProfitReportRepository(fx.db), meta, backgroundScope)
        run { vm.onEvent(CostViewModel.CostEvent.UpdateStartDate(D1)); vm.onEvent(CostViewModel.CostEvent.UpdateEndDate(D2)) }
        val s = vm.uiState.value
        // COGS is 2000 + 1000 + 600 = 3600, and 6000 − 3600 leaves a gross profit of 2400.
        assertEquals(listOf(6000L, 3600L, 2400L), with(s.summary!!) { listOf(netRevenueCents, cogsCents, grossProfitCents) })
        // Café makes 1500 and Pan makes 900, so the list is sorted by profit, highest first; their
        // revenues are 4500 and 1500.
        assertEquals(listOf("Café" to 1500L, "Pan" to 900L), s.products.map { it.productName to it.profitCents })
        // Pan's only detail line comes from the is_estimated = 1 consumption.
        assertEquals(listOf(true), s.details.filter { it.productName == "Pan" }.map { it.isEstimated })
        // Leaving out estimated costs drops the Pan line.
        run { vm.onEvent(CostViewModel.CostEvent.ToggleExcludeEstimated(true)) }
        assertEquals(listOf("Café"), vm.uiState.value.products.map { it.productName })
        run { vm.onEvent(CostViewModel.CostEvent.SelectSection(CostViewModel.ProfitSection.BY_PRODUCT)); vm.onEvent(CostViewModel.CostEvent.Export(ExportFormat.XLSX)) }
        // The suggested name holds the selected section, by_product, and both dates of the range.
        assertEquals("ganancias_by_product_${D1}_$D2.xlsx", (vm.effects.first() as CostViewModel.UiEvent.ExportRequest).suggestedName)
    }
}
