/*
 * Turns screen intents into reorder-suggestion state and export events. onIntent updates the
 * filters in State and then calls loadSuggestions. loadSuggestions takes a snapshot of the
 * filters, claims a new loadSeq number and launches a query; only the newest request may write its
 * result or error. Start runs once: it registers the reload with the change watcher, loads the
 * category options and runs the first query. Export builds a ReportDocument from the latest result
 * and sends it through a buffered channel that eventFlow exposes.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.MetaProvider
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.reports.FilterOption
import com.brarolia.pos.reports.ReorderResult
import com.brarolia.pos.reports.ReorderParams
import com.brarolia.pos.reports.ReorderQueries
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.data.sync.ChangeWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * VM de Sugerencia de compra (reorden).
 * Recalcula al cambiar el rango ([Intent.SetDays]), el lead o la categoría;
 * [Intent.Export] arma el [ReportDocument] con el meta y el
 * [ExportFormat] pedido, y emite un [ExportEvent].
 */
class ReorderViewModel(
    private val repository: ReorderQueries,
    private val exporter: MetaProvider,
    private val scope: CoroutineScope,
    // Tipos de datos observados; al cambiar alguno se vuelve a consultar.
    reportTypes: Flow<ReportType> = emptyFlow(),
) {
    /**
     * The defaults for days (30) and leadDays (7) are the values ClearFilters restores, so the two
     * must change together. result stays null until the first query succeeds.
     */
    data class State(
        val isLoading: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val days: Int = 30,
        val leadDays: Int = 7,
        val categoryId: String? = null,
        val categories: List<FilterOption> = emptyList(),
        val result: ReorderResult? = null,
    )

    sealed interface Intent {
        data object Start : Intent
        data class SetDays(val days: Int) : Intent
        data class SetLeadDays(val leadDays: Int) : Intent
        data class SetCategory(val categoryId: String?) : Intent
        data object ClearFilters : Intent
        data class Export(val format: ExportFormat) : Intent
        data object DismissError : Intent
        data object DismissMessage : Intent
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * receiveAsFlow hands each event to a single collector. Events sent before anyone collects
     * wait in the buffer.
     */
    private val events = Channel<ExportEvent>(Channel.BUFFERED)
    val eventFlow: Flow<ExportEvent> = events.receiveAsFlow()

    /**
     * Nothing is watched until Start calls watch with the report types that should trigger a
     * reload.
     */
    private val dataRequester = ChangeWatcher(reportTypes, scope)
    /**
     * Guards Start so repeated Start intents do not register the watcher again or launch duplicate
     * loads.
     */
    private var started = false
    /**
     * Raised on every load request. A finishing query compares its own number with this one to
     * tell whether a newer request has replaced it.
     */
    private var loadSeq = 0

    /** Opciones del rango de demanda, en días. */
    val dayOptions: List<Int> = listOf(30, 60, 90)

    fun onIntent(intent: Intent) {
        when (intent) {
            Intent.Start -> if (!started) {
                started = true
                // Re-consulta (no silenciosa) cuando cambian stock, ventas, compras o catálogo.
                dataRequester.watch(
                    arrayOf(ReportType.STOCK, ReportType.SALES, ReportType.PURCHASES, ReportType.CATALOG),
                ) { loadSuggestions() }
                // Loads the category options on their own. A failure leaves categories unchanged
                // and sets no error.
                scope.launch {
                    runCatching { repository.listReorderProducts() }
                        .onSuccess { _state.value = _state.value.copy(categories = it) }
                }
                // Initial load, so the screen fills before any data change fires the watcher.
                loadSuggestions()
            }

            is Intent.SetDays -> { _state.value = _state.value.copy(days = intent.days); loadSuggestions() }
            is Intent.SetLeadDays -> {
                // A negative lead is clamped, so -3 becomes 0. Zero is kept as is.
                _state.value = _state.value.copy(leadDays = intent.leadDays.coerceAtLeast(0))
                loadSuggestions()
            }
            is Intent.SetCategory -> { _state.value = _state.value.copy(categoryId = intent.categoryId); loadSuggestions() }
            Intent.ClearFilters -> {
                // Resets to the same values as the State defaults.
                _state.value = _state.value.copy(days = 30, leadDays = 7, categoryId = null)
                loadSuggestions()
            }
            is Intent.Export -> exportReport(intent.format)
            Intent.DismissError -> _state.value = _state.value.copy(error = null)
            Intent.DismissMessage -> _state.value = _state.value.copy(message = null)
        }
    }

    /**
     * Snapshots the filters, marks loading, then queries from the window start that daysAgoDate
     * computes. No earlier query is cancelled; a stale one is simply ignored when it finishes.
     */
    private fun loadSuggestions() {
        // Filters are read once here, so each launched query uses the values at request time.
        // Only the result of the latest request is applied.
        val s = _state.value
        // Example: two quick SetDays calls take seq 1 and 2. If query 1 returns last, 1 != 2, so
        // its result is dropped. isLoading clears only when query 2 returns.
        val seq = ++loadSeq
        _state.value = _state.value.copy(isLoading = true)
        scope.launch {
            // runCatching turns any thrown exception into the failure branch. The stored error is
            // the exception message, which may be null.
            runCatching {
                repository.reorderQuery(
                    sinceDateIso = daysAgoDate(s.days),
                    params = ReorderParams(days = s.days, leadTimeDays = s.leadDays),
                    categoryId = s.categoryId,
                )
            }.onSuccess { if (seq == loadSeq) _state.value = _state.value.copy(isLoading = false, result = it) }
                .onFailure { if (seq == loadSeq) _state.value = _state.value.copy(isLoading = false, error = it.message) }
        }
    }

    /**
     * Exports the last loaded result with the filters currently in state, without running a new
     * query.
     */
    private fun exportReport(format: ExportFormat) {
        val s = _state.value
        val result = s.result
        // With no result yet or zero rows, the user sees a message in State and no event is sent.
        if (result == null || result.rows.isEmpty()) {
            _state.value = _state.value.copy(message = "No hay datos para exportar")
            return
        }
        scope.launch {
            // If loading the meta fails, an empty ReportMeta is used so the export still goes
            // ahead.
            val meta = runCatching { exporter.loadMeta() }.getOrElse { ReportMeta(businessName = "", generatedAt = "") }
            // The category filter line shows the option name from categories, or the raw id when
            // no option matches it.
            val doc = ReportDocument(
                title = "Sugerencia de compra",
                period = "Demanda ${s.days} días · lead ${s.leadDays} días",
                filters = buildList { s.categoryId?.let { id -> add("Categoría: ${s.categories.firstOrNull { it.id == id }?.name ?: id}") } },
                kpis = listOf(
                    Kpi("A reordenar", result.toReorderCount.toString()),
                    Kpi("Valor estimado", MoneyFormatter.formatCents(result.estimatedCostCents)),
                    Kpi("Bajo mínimo", result.belowMinimumCount.toString()),
                ),
                columns = REORDER_COLUMNS,
                rows = result.rows.map { p ->
                    listOf(
                        ReportCell.text(p.productName),
                        ReportCell.text(p.sku),
                        ReportCell.text(p.supplierName ?: "—"),
                        ReportCell.number(p.currentStock),
                        ReportCell.number(p.minimumStock),
                        ReportCell.number(p.dailyDemand),
                        ReportCell.number(p.reorderPoint),
                        ReportCell.number(p.suggestedQty),
                        ReportCell.moneyCents(p.estimatedCostCents),
                    )
                },
                meta = meta,
            )
            // Maps the format to a file extension. For example, 60 days with CSV gives
            // "reorden_60d.csv".
            val ext = when (format) {
                ExportFormat.PDF -> "pdf"
                ExportFormat.XLSX -> "xlsx"
                ExportFormat.CSV -> "csv"
            }
            // trySend does not suspend, so the coroutine ends right after the event is offered to
            // the channel.
            events.trySend(ExportEvent.Export(format, doc, "reorden_${s.days}d.$ext"))
        }
    }

    /**
     * Export is currently the only event kind, so collectors can handle it without a fallback
     * branch.
     */
    sealed interface ExportEvent {
        data class Export(val format: ExportFormat, val doc: ReportDocument, val fileName: String) : ExportEvent
    }

    /**
     * Subtracts on epoch-day numbers, so month and year boundaries need no special handling. For
     * example, epoch day 20000 with days = 30 gives day 19970, which is then formatted as an ISO
     * date.
     */
    private fun daysAgoDate(days: Int): String {
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        return DateRanges.startOfDayIso(LocalDate.fromEpochDays(today.toEpochDays() - days).toString())
    }

    private companion object {
        /**
         * These nine columns must keep the same order and count as the nine cells built for each
         * row in exportReport.
         */
        val REORDER_COLUMNS = listOf(
            ReportColumn("Producto", ColumnType.TEXT, 2f),
            ReportColumn("SKU", ColumnType.TEXT, 1f),
            ReportColumn("Proveedor", ColumnType.TEXT, 1.2f),
            ReportColumn("Stock", ColumnType.NUMBER, 1f),
            ReportColumn("Mínimo", ColumnType.NUMBER, 1f),
            ReportColumn("Demanda diaria", ColumnType.NUMBER, 1f),
            ReportColumn("Punto reorden", ColumnType.NUMBER, 1f),
            ReportColumn("Sugerido", ColumnType.NUMBER, 1f),
            ReportColumn("Costo estimado", ColumnType.MONEY_CENTS, 1f),
        )
    }
}
