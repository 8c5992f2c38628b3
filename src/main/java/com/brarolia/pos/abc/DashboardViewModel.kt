package com.brarolia.pos.abc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class DashboardViewModel(
    private val api: ApiClient,
    private val metaProvider: ReportMetaProvider,
) : ViewModel() {
    private val mutableState = MutableStateFlow(DashboardState())
    val state: StateFlow<DashboardState> = mutableState.asStateFlow()
    private val effectChannel = Channel<DashboardEvent>(Channel.BUFFERED)
    val effects = effectChannel.receiveAsFlow()

    private fun exportDashboard(
        period: String,
        range: String,
        summary: DashboardState,
        format: ExportFormat,
    ) {
        viewModelScope.launch {
            // If loading meta fails, the export still goes out with blank meta.
            val meta = try {
                metaProvider.loadMeta()
            } catch (_: Throwable) {
                ReportMeta("", null, "", null)
            }
            val periodLabel = "$period a $range"
            val kpiCells = kpiCells(summary.kpis)
            val columns = dashboardColumns()
            // Each row holds one day's cells in this order: date, sales total, sales count,
            // purchases total, movements count. Keep it in step with dashboardColumns().
            val rows = summary.days.map { d ->
                listOf(
                    ReportCell.Factory.text(d.date),
                    ReportCell.Factory.moneyCents(d.salesTotalCents),
                    ReportCell.Factory.integer(d.salesCount),
                    ReportCell.Factory.moneyCents(d.purchasesTotalCents),
                    ReportCell.Factory.integer(d.movementsCount),
                )
            }
            // Categories and values come from the same days list, so each label lines up with its
            // value by index.
            val chart = Chart.Line(
                title = "Ventas últimos 7 días",
                categories = summary.days.map { it.date },
                values = summary.days.map { it.salesTotalCents },
                moneyCents = true,
            )
            val doc = ReportDocument(
                title = "Dashboard operativo",
                period = periodLabel,
                kpis = kpiCells,
                tableHeaders = columns,
                tableRows = rows,
                chart = chart,
                meta = meta,
            )
            val ext = when (format) {
                ExportFormat.PDF -> "pdf"
                ExportFormat.XLSX -> "xlsx"
                ExportFormat.CSV -> "csv"
            }
            // Produces a name like dashboard_<period>_<range>.xlsx. If the channel buffer is full,
            // trySend drops the event.
            effectChannel.trySend(
                DashboardEvent.Export(format, doc, "dashboard_${period}_$range.$ext"),
            )
        }
    }
}
