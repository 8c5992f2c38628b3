/*
 * Drives the operations dashboard. onAction takes UI actions, load fetches the KPIs for the
 * selected period plus seven daily summaries and the pending count, and export turns the current
 * state into a ReportDocument. State lives in one MutableStateFlow, exposed read-only. Exports go
 * out through a buffered channel, so each event reaches one collector and is not replayed the way
 * state is. The period in state sets only the KPI date range; the daily rows and the chart always
 * come from the seven requested rows.
 */
package com.brarolia.pos.abc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.OperationsKpiSource
import com.brarolia.pos.shared.api.dto.DailySummaryDto
import com.brarolia.pos.shared.api.dto.OperationalKpisDto
import kotlinx.datetime.LocalDate
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** State of the reports hub: the period KPIs, the last 7 days and the events waiting to sync. */
data class DashboardState(
    val period: DashboardViewModel.Period = DashboardViewModel.Period.WEEK,
    val kpis: OperationalKpisDto? = null,
    val days: List<DailySummaryDto> = emptyList(),
    val pendingCount: Int = 0,
    val message: String? = null,
)

sealed interface DashboardEvent {
    data class Export(val format: ExportFormat, val doc: ReportDocument, val fileName: String) : DashboardEvent
}

class DashboardViewModel(
    private val api: OperationsKpiSource,
    private val metaProvider: ReportMetaProvider,
) : ViewModel() {
    private val mutableState = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = mutableState.asStateFlow()
    /**
     * Buffered, so an export coroutine can queue its event with trySend while no collector is
     * active. receiveAsFlow hands each event to a single collector.
     */
    private val effectChannel = Channel<DashboardEvent>(Channel.BUFFERED)
    val effects = effectChannel.receiveAsFlow()

    /** The KPI window, ending today; [daysBack] days before today is its first day. */
    enum class Period(val label: String, val daysBack: Int) { TODAY("Hoy", 0), WEEK("7 días", 6), MONTH("30 días", 29) }

    sealed interface Action {
        data object Load : Action
        data object MessageShown : Action
        data class SelectPeriod(val period: Period) : Action
        data class Export(val format: ExportFormat) : Action
    }

    /**
     * SelectPeriod stores the new period before calling load, because load reads it back from
     * state. Export uses whatever state holds right now, even if a load is still running.
     */
    fun onAction(action: Action) {
        when (action) {
            Action.Load -> load()
            Action.MessageShown -> mutableState.value = mutableState.value.copy(message = null)
            is Action.SelectPeriod -> { mutableState.value = mutableState.value.copy(period = action.period); load() }
            is Action.Export -> {
                val (from, to) = range(mutableState.value.period)
                exportDashboard(from, to, mutableState.value, action.format)
            }
        }
    }

    /**
     * Subtracts daysBack epoch days from today to get an inclusive ISO range. WEEK, with 6, spans
     * seven days counting both ends, and TODAY gives the same date twice.
     */
    private fun range(period: Period): Pair<String, String> {
        val today = DateRanges.today()
        return LocalDate.fromEpochDays(today.toEpochDays() - period.daysBack).toString() to today.toString()
    }

    private fun load() {
        val period = mutableState.value.period
        val (from, to) = range(period)
        viewModelScope.launch {
            // The three calls run one after another inside one runCatching, so state changes only
            // if all of them succeed. If any call throws, the earlier data stays and only a
            // message is set, with a fixed text when the exception has none.
            runCatching { Triple(api.operationalKpis(from, to), api.operationRows(7), api.kpiSummary()) }
                .onSuccess { (kpis, days, pending) ->
                    mutableState.value = mutableState.value.copy(kpis = kpis, days = days, pendingCount = pending)
                }
                .onFailure { mutableState.value = mutableState.value.copy(message = it.message ?: "No se pudo cargar el resumen") }
        }
    }

    /**
     * No KPIs yet gives an empty list. Net sales subtract refunds from sales: 10000 cents sold
     * with 1500 refunded shows 8500.
     */
    private fun kpiCells(kpis: OperationalKpisDto?): List<Kpi> = if (kpis == null) emptyList() else listOf(
        Kpi("Ventas del periodo", MoneyFormatter.formatCents(kpis.salesTotalCents)),
        Kpi("Ventas netas", MoneyFormatter.formatCents(kpis.salesTotalCents - kpis.refundsCents)),
        Kpi("Número de ventas", kpis.saleCount.toString()),
        Kpi("Ticket promedio", MoneyFormatter.formatCents(kpis.avgTicketCents)),
        Kpi("Productos stock bajo", kpis.lowStockCount.toString()),
        Kpi("Valor inventario", MoneyFormatter.formatCents(kpis.inventoryValueCents)),
    )

    /**
     * Column order must match the five cells built per day in exportDashboard. Only the date
     * column gets a weight, 1.4f.
     */
    private fun dashboardColumns() = listOf(
        ReportColumn("Fecha", ColumnType.DATE, 1.4f),
        ReportColumn("Ventas", ColumnType.MONEY_CENTS),
        ReportColumn("# Ventas", ColumnType.NUMBER),
        ReportColumn("Compras", ColumnType.MONEY_CENTS),
        ReportColumn("Movimientos", ColumnType.NUMBER),
    )

    /**
     * The period and range parameters receive the from and to dates computed by range().
     */
    private fun exportDashboard(
        period: String,
        range: String,
        summary: DashboardState,
        format: ExportFormat,
    ) {
        viewModelScope.launch {
            // Header metadata must not block the export, so any failure yields an empty
            // ReportMeta.
            val meta = try {
                metaProvider.loadMeta()
            } catch (_: Throwable) {
                ReportMeta("", null, "", null)
            }
            val periodLabel = "$period a $range"
            val kpiCells = kpiCells(summary.kpis)
            val columns = dashboardColumns()
            val rows = summary.days.map { d ->
                listOf(
                    ReportCell.Factory.text(d.date),
                    ReportCell.Factory.moneyCents(d.salesTotalCents),
                    ReportCell.Factory.integer(d.salesCount),
                    ReportCell.Factory.moneyCents(d.purchasesTotalCents),
                    ReportCell.Factory.integer(d.movementsCount),
                )
            }
            // One point per loaded day, with sales in cents converted to Double. With no days
            // loaded, the labels and values are empty.
            val chart = Chart.Line(
                title = "Ventas últimos 7 días",
                labels = summary.days.map { it.date },
                values = summary.days.map { it.salesTotalCents.toDouble() },
                moneyCents = true,
            )
            val doc = ReportDocument(
                title = "Dashboard operativo",
                period = periodLabel,
                kpis = kpiCells,
                columns = columns,
                rows = rows,
                chart = chart,
                meta = meta,
            )
            // This when has no else branch, so a new ExportFormat constant will not compile here
            // until it gets an extension.
            val ext = when (format) {
                ExportFormat.PDF -> "pdf"
                ExportFormat.XLSX -> "xlsx"
                ExportFormat.CSV -> "csv"
            }
            // The file name carries both ISO dates, for example dashboard_<from>_<to>.pdf.
            effectChannel.trySend(
                DashboardEvent.Export(format, doc, "dashboard_${period}_$range.$ext"),
            )
        }
    }
}
