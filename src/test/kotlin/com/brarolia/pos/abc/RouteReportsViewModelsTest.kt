/*
 * Checks the ABC, wholesale, customer, reorder, operations-history, adjustment and purchase
 * reports over ReportFixture's two days. Each test changes or adds fixture rows with fx.sql and
 * then builds the view models. Those that take backgroundScope need testScheduler.runCurrent after
 * their dispatches. The history, adjustment and purchase view models take no scope; the third test
 * sets Dispatchers.Main to an unconfined dispatcher, so their state is read right after each call.
 * Main is reset after every test.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.MetaProvider
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.reports.AbcClass
import com.brarolia.pos.reports.AbcReportRepository
import com.brarolia.pos.reports.AdjustmentReportRepository
import com.brarolia.pos.reports.DatabaseCustomerReportSource
import com.brarolia.pos.reports.OperationsReportRepository
import com.brarolia.pos.reports.OperationsRowKind
import com.brarolia.pos.reports.PurchaseReportRepository
import com.brarolia.pos.reports.ReportFixture
import com.brarolia.pos.reports.ReportFixture.Companion.D1
import com.brarolia.pos.reports.ReportFixture.Companion.D2
import com.brarolia.pos.reports.WholesaleReportRepository
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertTrue
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The reports that only had a route and a view model, over the two-day fixture. */
@OptIn(ExperimentalCoroutinesApi::class)
class RouteReportsViewModelsTest {
    @TempDir lateinit var dir: File
    private val meta = object : MetaProvider { override suspend fun loadMeta() = ReportMeta("Tienda", generatedAt = "hoy") }
    private val fx by lazy { ReportFixture(dir) }

    @AfterEach fun tearDown() = Dispatchers.resetMain()

    @Test
    fun `ABC ranks by revenue, wholesale splits by tier and the customers report sums each customer`() = runTest {
        // Marks Pan's line s2-1 as sold at the wholesale tier.
        fx.sql("UPDATE sale_item SET tier_applied = 'WHOLESALE' WHERE id = 's2-1'")
        // fx.at(D1, 9) gives a timestamp on D1 at hour 9.
        fx.sql("INSERT INTO customer(id, tenant_id, name, created_at, updated_at) VALUES ('cu1', 't1', 'Lupita', '${fx.at(D1, 9)}', 'x')")
        // Links sale s1 to Lupita, so she is the only customer with a purchase.
        fx.sql("UPDATE sale SET customer_id = 'cu1' WHERE id = 's1'")
        val abc = AbcAnalysisViewModel(AbcReportRepository(fx.db), meta, backgroundScope)
        val wholesale = WholesaleReportViewModel(WholesaleReportRepository(fx.db), meta, backgroundScope)
        val customers = CustomerReportViewModel(DatabaseCustomerReportSource(fx.db), meta, backgroundScope)
        abc.handleIntent(AbcAnalysisViewModel.Intent.SetDateFrom(D1)); abc.handleIntent(AbcAnalysisViewModel.Intent.SetDateTo(D2))
        wholesale.dispatch(WholesaleReportViewModel.Action.SetDateFrom(D1)); wholesale.dispatch(WholesaleReportViewModel.Action.SetDateTo(D2))
        customers.dispatch(CustomerReportViewModel.ReportAction.Start)
        // One runCurrent runs the loads that all three view models have queued.
        testScheduler.runCurrent()

        // Café's 4500 of 6000 puts the cumulative share at 75.0; Pan's 1500 brings it to 100.0.
        // The test expects both in class A.
        assertEquals(listOf(Triple("Café", 75.0, AbcClass.A), Triple("Pan", 100.0, AbcClass.A)),
            abc.state.value.result!!.rows.map { Triple(it.productName, it.cumulativePct, it.abcClass) })
        val w = wholesale.stateFlow.value.result!!
        // The wholesale line s2-1 is 1500, the rest is 4500 retail, and 1500 of 6000 is 25.0
        // percent.
        assertEquals(Triple(1500L, 4500L, 25.0), Triple(w.totalWholesaleCents, w.totalRetailCents, w.wholesalePct))
        // Only s1 is linked, and it totals 3000.
        assertEquals(listOf(Triple("Lupita", 1L, 3000L)), customers.state.value.result!!.rows.map { Triple(it.name, it.purchaseCount, it.totalCents) })
    }

    @Test
    fun `reorder suggests buying what sells below its minimum`() = runTest {
        // A sale dated today of 30 Pan at 500, inside the sales window that the reorder
        // calculation reads.
        fx.sale("s3", DateRanges.today().toString(), "u1", "caja-1", "CASH", Triple("p2", 30.0, 500L))
        // Pan has 4 against a minimum of 10; Café has 50 against 1, so only Pan should be
        // suggested.
        fx.sql("INSERT INTO cached_stock_level(product_id, quantity, unit, minimum_stock, updated_at) VALUES ('p2', 4, 'PIEZA', 10, 'x'), ('p1', 50, 'PIEZA', 1, 'x')")
        val reorder = ReorderViewModel(com.brarolia.pos.reports.CustomerStoreImpl(fx.db), meta, backgroundScope)
        reorder.onIntent(ReorderViewModel.Intent.Start)
        testScheduler.runCurrent()
        val r = reorder.state.value.result!!
        // 30 sold in 30 days is 1 a day; 7 days of lead plus half as safety gives a point of 10.5, so 7 to buy.
        assertEquals(listOf(Triple("Pan", 10.5, 7.0)), r.rows.map { Triple(it.productName, it.reorderPoint, it.suggestedQty) })
        // Only Pan is under its minimum.
        assertEquals(1, r.belowMinimumCount)
    }

    @Test
    fun `operations history, adjustments and purchases report what was recorded`() = runTest {
        Dispatchers.setMain(UnconfinedTestDispatcher(testScheduler))
        // Takes 2 pieces of Café out at 100 each with the note Caducado; the report shows the note
        // as the reason and values the loss at 200.
        fx.sql("INSERT INTO inventory_movement(id, folio, tenant_id, branch_id, product_id, product_name, movement_type, direction, quantity, unit, " +
            "quantity_base, base_unit, stock_before, stock_after, cost_per_unit_cents, notes, user_id, created_at) VALUES ('m1', 'AJ-1', 't1', 'b1', 'p1', 'Café', " +
            "'ADJUSTMENT_OUT', 'OUT', 2, 'PIEZA', 2, 'PIEZA', 10, 8, 100, 'Caducado', 'u1', '${fx.at(D1, 15)}')")
        // A completed purchase dated D1 from Molinos, totalling 7000.
        fx.sql("INSERT INTO purchase(id, folio, tenant_id, branch_id, supplier_id, supplier_name, invoice_folio, purchase_date, status, total_cost_cents, user_id, created_at) " +
            "VALUES ('pu1', 'C-1', 't1', 'b1', 'sup1', 'Molinos', 'F1', '$D1', 'COMPLETE', 7000, 'u1', 'x')")
        // 10 Café received at 700 each makes the 7000 line.
        fx.sql("INSERT INTO purchase_item(id, purchase_id, product_id, product_name, expected_quantity, received_quantity, unit, base_unit, quantity_expected_base, " +
            "quantity_received_base, unit_cost_cents, line_total_cents, status) VALUES ('pi1', 'pu1', 'p1', 'Café', 10, 10, 'PIEZA', 'PIEZA', 10, 10, 700, 7000, 'RECEIVED')")

        val history = HistoryExportPresenter(OperationsReportRepository(fx.db), meta)
        history.dispatch(HistoryExportPresenter.Action.SetStartDate(D1)); history.dispatch(HistoryExportPresenter.Action.SetEndDate(D2))
        val h = history.state.value
        // Gross 6000 minus 500 in refunds leaves 5500; of the two sales, one is clean and one has
        // a return.
        assertEquals(listOf(6000L, 500L, 5500L, 1L, 1L), with(h.detail) { listOf(grossSalesCents, refundsCents, netSalesCents, cleanSalesCount, salesWithReturnCount) })
        // Three rows: the return, the sale it belongs to, and the clean sale.
        assertEquals(listOf(OperationsRowKind.RETURN, OperationsRowKind.SALE_WITH_RETURN, OperationsRowKind.CLEAN_SALE), h.rows.map { it.kind })
        // Toggling the RETURN kind hides the return row and leaves the two sales.
        history.dispatch(HistoryExportPresenter.Action.ToggleKind(OperationsRowKind.RETURN))
        assertEquals(2, history.state.value.rows.size)

        val adjustments = InventoryAdjustmentViewModel(AdjustmentReportRepository(fx.db), meta)
        // load must follow the period setters; they only change the period.
        adjustments.updatePeriodStart(D1); adjustments.updatePeriodEnd(D2); adjustments.load()
        val a = adjustments.mutableState.value
        // One adjustment whose outgoing cost is 2 × 100 = 200.
        assertEquals(listOf(1L, 200L), listOf(a.inventoryValue.adjustmentCount, a.inventoryValue.outCostCents))
        assertEquals(listOf("Café" to "Caducado"), a.rows.map { it.productName to it.reason })
        adjustments.export(ExportFormat.CSV)
        // Export sends its result through effectChannel, and receive takes it once it is there.
        assertTrue((adjustments.effectChannel.receive() as AdjustmentsEffect.ExportReady).suggestedFileName.endsWith(".csv"))

        val purchases = PurchasesViewModel(PurchaseReportRepository(fx.db), meta)
        purchases.onAction(PurchasesViewModel.Action.SetDateFrom(D1)); purchases.onAction(PurchasesViewModel.Action.SetDateTo(D2))
        assertEquals(7000L, purchases.state.value.kpis!!.totalCostCents)
        assertEquals(listOf(Triple("Café", "Molinos", 10.0)), purchases.state.value.summaryRows.map { Triple(it.productName, it.supplierName, it.totalQuantityPurchased) })
        purchases.onAction(PurchasesViewModel.Action.Export(ExportFormat.XLSX))
        // The name holds the summary section and both dates of the range.
        assertEquals("compras_summary_${D1}_$D2.xlsx", (purchases.effects.first() as PurchasesEvent.Export).fileName)
    }
}
