package com.brarolia.pos.abc

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import com.brarolia.pos.reports.InventoryReportSource
import java.time.DayOfWeek
import java.time.LocalDate
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class InventoryReportViewModel(
    private val source: InventoryReportSource,
    private val scope: CoroutineScope,
    private val metaProvider: ReportMetaProvider,
) {
    private val _state = MutableStateFlow(ReportState())
    val state: StateFlow<ReportState> = _state.asStateFlow()

    private val eventChannel = Channel<ReportEvent>(Channel.BUFFERED)
    val events = eventChannel.receiveAsFlow()

    fun loadItemList() {
        scope.launch {
            // On failure the category list is left as it was, and no error is shown.
            runCatching {
                source.activeCategories()
            }.onSuccess { categories ->
                _state.value = _state.value.copy(availableCategories = categories)
            }
        }
    }

    fun onEvent(event: ReportEvent) {
        when (event) {
            is ReportEvent.OnSelectReportType -> {
                _state.value = _state.value.copy(selectedReportType = event.type)
                loadReportData(event.type)
            }
            is ReportEvent.OnSelectQuickDateRange -> {
                val today = LocalDate.now()
                val start = when (event.range) {
                    ReportDateRange.TODAY -> today.toString()
                    // Moves back to the Monday of the current ISO week. On a Sunday that is six
                    // days earlier, and on a Monday it is today.
                    ReportDateRange.THIS_WEEK -> today.with(DayOfWeek.MONDAY).toString()
                    ReportDateRange.THIS_MONTH -> LocalDate.now().withDayOfMonth(1).toString()
                    ReportDateRange.THIS_YEAR -> LocalDate.now().withDayOfYear(1).toString()
                    ReportDateRange.CUSTOM -> _state.value.startDate
                }
                _state.value = _state.value.copy(
                    selectedQuickRange = event.range,
                    startDate = start,
                    endDate = if (event.range == ReportDateRange.CUSTOM) _state.value.endDate else LocalDate.now().toString()
                )
                // CUSTOM keeps the stored start and end dates and does not reload, so another
                // event must trigger the next load.
                if (event.range != ReportDateRange.CUSTOM) {
                    loadReportData(_state.value.selectedReportType)
                }
            }
            is ReportEvent.OnSelectCategory -> {
                _state.value = _state.value.copy(selectedCategoryId = event.categoryId)
                loadReportData(_state.value.selectedReportType)
            }
            is ReportEvent.OnExport -> {
                // Rows are built from this snapshot before launching, so the export matches the
                // filters at the moment of the request.
                val params = _state.value
                val rows = buildRows(params)
                scope.launch {
                    ExportReportJob(params, rows, event.format).run()
                }
            }
        }
    }

    private fun loadReportData(type: ReportType) {
        // Clears any earlier error so a stale message does not stay next to fresh data.
        _state.value = _state.value.copy(isLoading = true, error = null)
        // The snapshot is taken after isLoading is set, so the load uses the filters in effect at
        // this call, and later events do not change a load already running.
        val params = _state.value
        scope.launch {
            LoadReportData(type, params).run()
        }
    }

    private inner class LoadReportData(
        private val type: ReportType,
        private val params: ReportState,
    ) {
        suspend fun run() {
            runCatching {
                when (type) {
                    ReportType.STOCK -> {
                        val warehouseId = params.selectedWarehouseId
                        val categoryId = params.selectedCategoryId
                        // Stock rows ignore the date range and use only the warehouse and category
                        // filters.
                        _state.value = _state.value.copy(stockStatusRows = source.stockStatusRows(warehouseId, categoryId))
                    }
                    ReportType.MOVEMENTS -> {
                        _state.value = _state.value.copy(movementSummaries = source.movementSummaries(params.startDate, params.endDate))
                    }
                    ReportType.VALUATION -> {
                        val warehouseId = params.selectedWarehouseId
                        val rows = source.lotValuations(warehouseId)
                        // The total is in cents and is 0 when there are no lots. For example, lots
                        // of 1250 and 750 cents give 2000.
                        val total = rows.sumOf { valuation -> valuation.valuationCents }
                        _state.value = _state.value.copy(valuationRows = rows, totalValue = total)
                    }
                }
            }.onSuccess {
                // isLoading is cleared only after the rows for this type have been written.
                _state.value = _state.value.copy(isLoading = false)
            }.onFailure { error ->
                _state.value = _state.value.copy(isLoading = false, error = error.message)
            }
        }
    }

    private inner class ExportReportJob(
        private val params: ReportState,
        private val sections: List<List<ReportCell>>,
        private val format: ExportFormat,
    ) {
        suspend fun run() {
            val doc = ReportDocument(
                title = "Inventario · ${params.selectedReportType.label}",
                period = if (params.selectedReportType == ReportType.MOVEMENTS) "${params.startDate} a ${params.endDate}" else "Al día de hoy",
                filters = buildFilters(params),
                kpis = if (params.selectedReportType == ReportType.VALUATION) listOf(
                    Kpi("Valor total inventario", MoneyFormatter.formatTwoDecimals(params.totalValue))
                ) else emptyList(),
                columns = buildColumns(params.selectedReportType),
                rows = sections,
                totals = if (params.selectedReportType == ReportType.VALUATION) buildChart(params) else null,
                // Falls back to an empty header when the metadata cannot be loaded.
                meta = runCatching { metaProvider.loadMeta() }.getOrElse { ReportMeta("", null, "", null) },
            )
            val extension = when (format) {
                ExportFormat.PDF -> "pdf"
                ExportFormat.XLSX -> "xlsx"
                ExportFormat.CSV -> "csv"
            }
            // trySend never suspends. If the buffered channel is full, the export event is
            // dropped.
            eventChannel.trySend(
                ReportEvent.ExportReady(
                    format,
                    doc,
                    "inventario_${fileLabel(params.selectedReportType)}_${params.endDate}.$extension",
                )
            )
        }
    }
}
