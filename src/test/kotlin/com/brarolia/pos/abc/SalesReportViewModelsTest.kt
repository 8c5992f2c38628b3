/*
 * Tests the reports hub and the sales report view models over ReportFixture's SQLite file. The
 * dashboard view model has no scope parameter; it runs on Dispatchers.Main, which is set to an
 * unconfined test dispatcher, so its state is ready right after each action. ReportViewModel runs
 * in backgroundScope, so its dispatches are followed by testScheduler.runCurrent.
 * ReportStateHolder is imported as A to keep the intent names short.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.MetaProvider
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.reports.DashboardStatsRepository
import com.brarolia.pos.reports.ReportFixture
import com.brarolia.pos.reports.ReportFixture.Companion.D1
import com.brarolia.pos.reports.ReportFixture.Companion.D2
import com.brarolia.pos.reports.SalesReportRepository
import com.brarolia.pos.abc.ReportViewModel.ReportStateHolder as A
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

/** The reports hub and the sales reports through their view models over a real SQLite file. */
@OptIn(ExperimentalCoroutinesApi::class)
class SalesReportViewModelsTest {
    @TempDir lateinit var dir: File
    private val meta = object : MetaProvider { override suspend fun loadMeta() = ReportMeta("Tienda", generatedAt = "hoy") }

    @AfterEach fun tearDown() = Dispatchers.resetMain()

    @Test
    fun `the hub shows the period KPIs, the last 7 days and pending events, and exports the dashboard`() = runTest {
        Dispatchers.setMain(UnconfinedTestDispatcher(testScheduler))
        val fx = ReportFixture(dir)
        val today = DateRanges.today().toString()
        // The only sale dated today: one Pan at 500, which becomes the period KPIs and the first
        // day's total.
        fx.sale("s3", today, "u1", "caja-1", "CASH", Triple("p2", 1.0, 500L))
        // One queued event, which the hub shows as pending.
        fx.sql("INSERT INTO event_queue(id, event_type, payload, created_at) VALUES ('e1', 'SALE_CREATED', '{}', 'x')")
        val vm = DashboardViewModel(DashboardStatsRepository(fx.db), meta)
        vm.onAction(DashboardViewModel.Action.Load)
        val s = vm.state.value
        assertEquals(listOf(500L, 1L, 1L), listOf(s.kpis!!.salesTotalCents, s.kpis!!.saleCount.toLong(), s.pendingCount.toLong()))
        assertEquals(7, s.days.size)
        // The first of the seven days is today, so the days run from newest to oldest.
        assertEquals(today to 500L, s.days.first().date to s.days.first().salesTotalCents)

        vm.onAction(DashboardViewModel.Action.Export(ExportFormat.XLSX))
        val export = vm.effects.first() as DashboardEvent.Export
        // The dashboard export's name ends with today's date.
        assertTrue(export.fileName.endsWith("_$today.xlsx"))
        // The export holds one row per day shown.
        assertEquals(7, export.doc.rows.size)
    }

    @Test
    fun `sales reports follow the filters, limit a user without the reports permission to their own sales, and export the tab`() = runTest {
        val repo = SalesReportRepository(ReportFixture(dir).db)
        val own = ReportViewModel(repo, meta, backgroundScope)
        own.dispatch(A.FromDateChanged(D1))
        own.dispatch(A.ToDateChanged(D2))
        // canViewAll = false ties this view model to u2's own sales.
        own.dispatch(A.ReportLoader("u2", canViewAll = false))
        testScheduler.runCurrent()
        // Trying to clear the user filter keeps u2, so a user without the permission cannot widen
        // the report.
        own.dispatch(A.UserSelected(null))
        testScheduler.runCurrent()
        // u2's sales over the two days total 3000.
        assertEquals("u2" to 3000L, own.state.value.userId to own.state.value.kpis!!.totalCents)

        val all = ReportViewModel(repo, meta, backgroundScope)
        // Here the loader comes before the dates, the reverse of the first view model; both orders
        // end in a loaded report.
        all.dispatch(A.ReportLoader("u1", canViewAll = true))
        all.dispatch(A.FromDateChanged(D1))
        all.dispatch(A.ToDateChanged(D2))
        testScheduler.runCurrent()
        val s = all.state.value
        assertEquals(6000L, s.kpis!!.totalCents)
        assertEquals(listOf("Café", "Pan"), s.productRows.map { it.productName })
        // One trend row for each of the two days.
        assertEquals(2, s.trendRows.size)
        all.dispatch(A.CategorySelected("c2"))
        testScheduler.runCurrent()
        // Category c2 alone totals 1500.
        assertEquals(1500L, all.state.value.kpis!!.totalCents)

        all.dispatch(A.Export(ExportFormat.CSV))
        testScheduler.runCurrent()
        val export = all.events.first() as ReportViewModel.Effect.ExportEffect
        assertEquals("ventas_by_product_${D1}_$D2.csv", export.fileName)
        // The filter line names the category by its name, Panadería, not by its id c2.
        assertEquals(listOf("Categoría: Panadería"), export.doc.filters)
        // Only one product falls in that category.
        assertEquals(1, export.doc.rows.size)
    }
}
