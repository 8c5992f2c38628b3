/*
 * Drives an inventory report screen. It holds the filters and fetched rows in a StateFlow, reloads
 * the selected report from InventoryReportSource whenever a filter changes, and turns the rows
 * into a ReportDocument for export. UI input arrives through onAction. Each load launches in the
 * given scope and takes a generation number, so only the newest load writes back its rows, loading
 * flag and error. An export copies the state and rows when it is requested, builds the document in
 * a coroutine, and delivers it once through events.
 */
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
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.reports.FilterOption
import com.brarolia.pos.shared.api.dto.InventoryMovementSummaryRowDto
import com.brarolia.pos.shared.api.dto.InventoryValuationRowDto
import com.brarolia.pos.shared.api.dto.StockStatusRowDto

class InventoryReportViewModel(
    private val source: InventoryReportSource,
    private val scope: CoroutineScope,
    private val metaProvider: ReportMetaProvider,
) {
    /** The three reports; [reportKind] is the export format offered first on each tab. */
    enum class ReportType(val label: String, val reportKind: ExportFormat = ExportFormat.XLSX) {
        /**
         * None of the three overrides reportKind, so each one offers XLSX first.
         */
        STOCK("Estado de stock"), MOVEMENTS("Movimientos"), VALUATION("Valuación"),
    }

    /**
     * CUSTOM means the dates were set by hand. Selecting it keeps both dates and does not reload.
     */
    enum class ReportDateRange { TODAY, THIS_WEEK, THIS_MONTH, THIS_YEAR, CUSTOM }

    /** Movements use the dates; stock and valuation use the category, and stock also the search. */
    data class ReportState(
        val type: ReportType = ReportType.STOCK,
        val quickRange: ReportDateRange = ReportDateRange.THIS_MONTH,
        val fromDate: String = LocalDate.now().withDayOfMonth(1).toString(),
        val toDate: String = LocalDate.now().toString(),
        val categoryId: String? = null,
        val search: String = "",
        val categories: List<FilterOption> = emptyList(),
        val stockRows: List<StockStatusRowDto> = emptyList(),
        val movementRows: List<InventoryMovementSummaryRowDto> = emptyList(),
        val valuationRows: List<InventoryValuationRowDto> = emptyList(),
        val totalValue: Long = 0L,
        val isLoading: Boolean = false,
        val errorMessage: String? = null,
        val message: String? = null,
    )

    /**
     * All of these are handled by onAction.
     */
    sealed interface Action {
        data object Load : Action
        data object ClearError : Action
        data object ClearMessage : Action
        data object ClearFilters : Action
        data class SelectType(val type: ReportType) : Action
        data class SelectQuickRange(val range: ReportDateRange) : Action
        data class SetFromDate(val value: String) : Action
        data class SetToDate(val value: String) : Action
        data class SelectCategory(val categoryId: String?) : Action
        data class SetSearch(val value: String) : Action
        data class Export(val format: ExportFormat) : Action
    }

    /**
     * One-shot results, delivered through the channel rather than the state so that an export is
     * not replayed.
     */
    sealed interface ReportEvent {
        data class ExportReady(val format: ExportFormat, val doc: ReportDocument, val fileName: String) : ReportEvent
    }

    private val _state = MutableStateFlow(ReportState())
    val state: StateFlow<ReportState> = _state.asStateFlow()

    /**
     * Incremented each time a LoadReportData is constructed. It is read by isCurrent from
     * whichever thread the load's coroutine resumes on.
     */
    @Volatile
    private var loadGeneration = 0

    /**
     * The buffer lets trySend hand over an export without suspending. receiveAsFlow gives each
     * event to only one collector.
     */
    private val eventChannel = Channel<ReportEvent>(Channel.BUFFERED)
    val events = eventChannel.receiveAsFlow()

    /**
     * Every filter change routed through here refetches the currently selected report.
     */
    private fun update(next: ReportState) {
        _state.value = next
        loadReportData(next.type)
    }

    /**
     * Failures are ignored, and the previous category list stays. This load is not tracked by
     * loadGeneration.
     */
    fun loadItemList() {
        scope.launch {
            runCatching {
                source.activeCategories()
            }.onSuccess { categories ->
                _state.value = _state.value.copy(categories = categories)
            }
        }
    }

    fun onAction(event: Action) {
        when (event) {
            // The category fetch and the report fetch run concurrently.
            Action.Load -> { loadItemList(); loadReportData(_state.value.type) }
            Action.ClearError -> _state.value = _state.value.copy(errorMessage = null)
            Action.ClearMessage -> _state.value = _state.value.copy(message = null)
            // The fresh ReportState re-evaluates its defaults: dates run from the first of the
            // current month to today, quickRange becomes THIS_MONTH, and category and search are
            // cleared. The rows of every tab, the total and the messages are also emptied until
            // the reload refills the current tab.
            Action.ClearFilters -> update(ReportState(type = _state.value.type, categories = _state.value.categories))
            is Action.SetFromDate -> update(_state.value.copy(quickRange = ReportDateRange.CUSTOM, fromDate = event.value))
            is Action.SetToDate -> update(_state.value.copy(quickRange = ReportDateRange.CUSTOM, toDate = event.value))
            is Action.SetSearch -> update(_state.value.copy(search = event.value))
            is Action.SelectType -> {
                // Rows left from other tabs stay in state; only the new tab is refetched.
                _state.value = _state.value.copy(type = event.type)
                loadReportData(event.type)
            }
            is Action.SelectQuickRange -> {
                // The start of each preset is derived from today's date.
                val today = LocalDate.now()
                val start = when (event.range) {
                    ReportDateRange.TODAY -> today.toString()
                    // with(MONDAY) stays inside the ISO Monday-to-Sunday week, so a Sunday yields
                    // the Monday six days earlier.
                    ReportDateRange.THIS_WEEK -> today.with(DayOfWeek.MONDAY).toString()
                    ReportDateRange.THIS_MONTH -> LocalDate.now().withDayOfMonth(1).toString()
                    ReportDateRange.THIS_YEAR -> LocalDate.now().withDayOfYear(1).toString()
                    ReportDateRange.CUSTOM -> _state.value.fromDate
                }
                // Presets end today, while CUSTOM keeps the current end date.
                _state.value = _state.value.copy(
                    quickRange = event.range,
                    fromDate = start,
                    toDate = if (event.range == ReportDateRange.CUSTOM) _state.value.toDate else LocalDate.now().toString()
                )
                // CUSTOM alone fetches nothing; the next SetFromDate or SetToDate reloads.
                if (event.range != ReportDateRange.CUSTOM) {
                    loadReportData(_state.value.type)
                }
            }
            is Action.SelectCategory -> {
                _state.value = _state.value.copy(categoryId = event.categoryId)
                loadReportData(_state.value.type)
            }
            is Action.Export -> {
                // The state and rows are captured before launching, so later filter changes or
                // loads cannot alter an export already started. If a load is still running, the
                // export contains whatever rows the state holds at that moment.
                val params = _state.value
                val rows = buildRows(params)
                scope.launch {
                    ExportReportJob(params, rows, event.format).run()
                }
            }
        }
    }

    /**
     * isLoading is set and the error cleared before the snapshot. The job is constructed outside
     * launch, so generations follow call order rather than coroutine start order.
     */
    private fun loadReportData(type: ReportType) {
        _state.value = _state.value.copy(isLoading = true, errorMessage = null)
        val params = _state.value
        val load = LoadReportData(type, params)
        scope.launch {
            load.run()
        }
    }

    private inner class LoadReportData(
        private val type: ReportType,
        private val params: ReportState,
    ) {
        private val generation = ++loadGeneration
        /**
         * Checked after each fetch returns. If load 3 is still fetching when load 4 starts, load 3
         * then sees 3 ≠ 4 and drops its rows, loading flag and error.
         */
        private val isCurrent get() = generation == loadGeneration

        suspend fun run() {
            runCatching {
                when (type) {
                    ReportType.STOCK -> {
                        // Stock rows ignore the date range and use only the category and search
                        // filters.
                        val rows = source.stockStatusRows(params.categoryId, params.search)
                        if (isCurrent) _state.value = _state.value.copy(stockRows = rows)
                    }
                    ReportType.MOVEMENTS -> {
                        val rows = source.movementSummaries(params.fromDate, params.toDate)
                        if (isCurrent) _state.value = _state.value.copy(movementRows = rows)
                    }
                    ReportType.VALUATION -> {
                        val rows = source.lotValuations(params.categoryId)
                        // For example, rows worth 1500 and 2500 cents give a totalValue of 4000.
                        val total = rows.sumOf { valuation -> valuation.valuationCents }
                        if (isCurrent) _state.value = _state.value.copy(valuationRows = rows, totalValue = total)
                    }
                }
            }.onSuccess {
                // A stale load leaves isLoading alone; the newer load clears it.
                if (isCurrent) _state.value = _state.value.copy(isLoading = false)
            }.onFailure { error ->
                if (isCurrent) _state.value = _state.value.copy(isLoading = false, errorMessage = error.message)
            }
        }
    }

    /**
     * sections are the body rows produced by buildRows from the same snapshot.
     */
    private inner class ExportReportJob(
        private val params: ReportState,
        private val sections: List<List<ReportCell>>,
        private val format: ExportFormat,
    ) {
        suspend fun run() {
            val doc = ReportDocument(
                title = "Inventario · ${params.type.label}",
                period = if (params.type == ReportType.MOVEMENTS) "${params.fromDate} a ${params.toDate}" else "Al día de hoy",
                filters = buildFilters(params),
                kpis = if (params.type == ReportType.VALUATION) listOf(
                    Kpi("Valor total inventario", MoneyFormatter.formatCents(params.totalValue))
                ) else emptyList(),
                columns = buildColumns(params.type),
                rows = sections,
                totals = if (params.type == ReportType.VALUATION) buildChart(params) else null,
                // Falls back to an empty header when the metadata cannot be loaded.
                meta = runCatching { metaProvider.loadMeta() }.getOrElse { ReportMeta("", null, "", null) },
            )
            val extension = when (format) {
                ExportFormat.PDF -> "pdf"
                ExportFormat.XLSX -> "xlsx"
                ExportFormat.CSV -> "csv"
            }
            // trySend does not suspend. The file name, for example inventario_stock_<toDate>.xlsx,
            // uses toDate even for reports that ignore dates.
            eventChannel.trySend(
                ReportEvent.ExportReady(
                    format,
                    doc,
                    "inventario_${fileLabel(params.type)}_${params.toDate}.$extension",
                )
            )
        }
    }

    /**
     * The cells in each row must match buildColumns for the same type, in order and count: 8 for
     * stock, 4 for movements and 7 for valuation. The stock minimum is formatted with
     * formatCompact as text, and the last movement keeps only its first ten characters. Any
     * direction other than "IN" is shown as Salida.
     */
    private fun buildRows(s: ReportState): List<List<ReportCell>> = when (s.type) {
        ReportType.STOCK -> s.stockRows.map {
            listOf(ReportCell.text(it.productName), ReportCell.text(it.sku), ReportCell.text(it.categoryName ?: "—"), ReportCell.text(it.baseUnit),
                ReportCell.number(it.currentStock), ReportCell.text(it.minimumStock?.let(MoneyFormatter::formatCompact) ?: "—"),
                ReportCell.text(it.status), ReportCell.text(it.lastMovementAt?.take(10) ?: "—"))
        }
        ReportType.MOVEMENTS -> s.movementRows.map {
            listOf(ReportCell.text(it.movementType), ReportCell.text(if (it.direction == "IN") "Entrada" else "Salida"),
                ReportCell.integer(it.totalMovements), ReportCell.number(it.totalQuantity))
        }
        ReportType.VALUATION -> s.valuationRows.map {
            listOf(ReportCell.text(it.productName), ReportCell.text(it.sku), ReportCell.text(it.categoryName ?: "—"), ReportCell.number(it.currentStock),
                ReportCell.text(it.baseUnit), ReportCell.moneyCents(it.lastCostCents), ReportCell.moneyCents(it.valuationCents))
        }
    }

    private fun buildFilters(s: ReportState): List<String> = buildList {
        // The category is shown by its name from the loaded categories. If no category matches,
        // for example before the categories have loaded, the raw id is shown.
        if (s.type != ReportType.MOVEMENTS) s.categoryId?.let { id -> add("Categoría: ${s.categories.firstOrNull { it.id == id }?.name ?: id}") }
        if (s.type == ReportType.STOCK && s.search.isNotBlank()) add("Búsqueda: ${s.search}")
    }

    /**
     * The optional third argument is a width weight for the column.
     */
    private fun buildColumns(type: ReportType): List<ReportColumn> = when (type) {
        ReportType.STOCK -> listOf(ReportColumn("Producto", ColumnType.TEXT, 1.8f), ReportColumn("SKU", ColumnType.TEXT),
            ReportColumn("Categoría", ColumnType.TEXT), ReportColumn("Unidad", ColumnType.TEXT, 0.8f), ReportColumn("Stock", ColumnType.NUMBER, 0.8f),
            ReportColumn("Mínimo", ColumnType.TEXT, 0.8f), ReportColumn("Status", ColumnType.TEXT), ReportColumn("Ult. movimiento", ColumnType.TEXT, 1.2f))
        ReportType.MOVEMENTS -> listOf(ReportColumn("Tipo movimiento", ColumnType.TEXT, 2f), ReportColumn("Dirección", ColumnType.TEXT),
            ReportColumn("Total movimientos", ColumnType.NUMBER, 1.4f), ReportColumn("Cantidad total", ColumnType.NUMBER, 1.4f))
        // Seven columns, which matches the totals row: "Total", five blanks and the money cell.
        ReportType.VALUATION -> listOf(ReportColumn("Producto", ColumnType.TEXT, 2f), ReportColumn("SKU", ColumnType.TEXT),
            ReportColumn("Categoría", ColumnType.TEXT), ReportColumn("Stock", ColumnType.NUMBER), ReportColumn("Unidad", ColumnType.TEXT, 0.8f),
            ReportColumn("Costo prom.", ColumnType.MONEY_CENTS), ReportColumn("Valor estimado", ColumnType.MONEY_CENTS, 1.2f))
    }

    /** The valuation totals row: the inventory value under the last column. */
    private fun buildChart(s: ReportState): List<ReportCell> =
        listOf(ReportCell.text("Total")) + List(5) { ReportCell.text("") } + ReportCell.moneyCents(s.totalValue)

    /**
     * The file-name label for each report type.
     */
    private fun fileLabel(type: ReportType) = when (type) {
        ReportType.STOCK -> "stock"
        ReportType.MOVEMENTS -> "movimientos"
        ReportType.VALUATION -> "valuacion"
    }
}
