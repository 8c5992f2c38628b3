/*
 * A view model for the wholesale versus retail sales report. It keeps the filter dates, the last
 * loaded result and user-facing notices in a StateFlow, and turns each Action passed to dispatch
 * into a state change, a report load or a one-shot export effect. Loads run in the given scope,
 * and a generation counter lets only the newest load write its outcome. Start performs the first
 * load once and hands a reload callback to the ChangeWatcher for SALES changes. Export builds a
 * ReportDocument from the last loaded result and sends it on a buffered channel for the UI to
 * save.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.MetaProvider
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.data.sync.ChangeWatcher
import com.brarolia.pos.reports.WholesaleReportService
import com.brarolia.pos.reports.WholesaleRetailResult
import com.brarolia.pos.shared.sync.model.ReportType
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

// Wholesale vs retail report: date-range filters, KPIs and export.
// The `changes` flow reloads the report whenever sales change.
class WholesaleReportViewModel(
    private val repository: WholesaleReportService,
    private val exporter: MetaProvider,
    private val scope: CoroutineScope,
    changes: Flow<ReportType> = emptyFlow(),
) {
    /**
     * Dates are kept as the raw strings the user typed. error holds a failed load's exception
     * message, and message holds notices cleared by DismissMessage.
     */
    data class State(
        val isLoading: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val dateFrom: String = "",
        val dateTo: String = "",
        val result: WholesaleRetailResult? = null,
    )

    sealed interface Action {
        data object Start : Action
        data class SetDateFrom(val value: String) : Action
        data class SetDateTo(val value: String) : Action
        data object ClearFilters : Action
        data class Export(val format: ExportFormat) : Action
        data object DismissError : Action
        data object DismissMessage : Action
    }

    sealed interface Effect {
        /**
         * Carries the finished document and file name. Because it travels through the channel
         * rather than state, each export is delivered once instead of being replayed.
         */
        data class Export(val format: ExportFormat, val doc: ReportDocument, val fileName: String) : Effect
    }

    companion object {
        /**
         * The column order must match the cell order built for each row in Export: three text
         * cells, two money cells, then a percent cell. The floats are relative widths.
         */
        private val columns = listOf(
            ReportColumn("Producto", ColumnType.TEXT, 2f),
            ReportColumn("SKU", ColumnType.TEXT, 1f),
            ReportColumn("Categoría", ColumnType.TEXT, 1f),
            ReportColumn("Menudeo", ColumnType.MONEY_CENTS, 1f),
            ReportColumn("Mayoreo", ColumnType.MONEY_CENTS, 1f),
            ReportColumn("% mayoreo", ColumnType.PERCENT, 0.9f),
        )

        /**
         * Returns the first day of the current month through today, as ISO date strings. For a day
         * in mid-month, the range is the 1st to that day.
         */
        private fun defaultDateRange(): Pair<String, String> {
            val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
            return LocalDate(today.year, today.monthNumber, 1).toString() to today.toString()
        }
    }

    private val state =
        MutableStateFlow(defaultDateRange().let { (from, to) -> State(dateFrom = from, dateTo = to) })
    val stateFlow: StateFlow<State> = state.asStateFlow()

    /**
     * With a BUFFERED channel, trySend succeeds while no collector is active until the buffer
     * fills. receiveAsFlow hands each effect to a single collector.
     */
    private val effects = Channel<Effect>(Channel.BUFFERED)
    val effectFlow = effects.receiveAsFlow()

    private val moduleGuard = ChangeWatcher(changes, scope)
    /**
     * loaded makes the initial load on Start happen only once per instance.
     */
    private var loaded = false
    /**
     * Incremented by every load that actually starts, so a finished load can tell whether a newer
     * one has superseded it.
     */
    private var loadGeneration = 0
    /**
     * Holds the dates of the result currently shown, so export labels match the data even after
     * the filter fields have been edited.
     */
    private var resultRange: Pair<String, String>? = null

    fun dispatch(action: Action) {
        when (action) {
            Action.Start -> {
                if (!loaded) {
                    loaded = true
                    loadReport()
                }
                // Runs on every Start, not only the first. The callback reloads with whatever
                // filter dates are current when a change arrives.
                moduleGuard.watch(arrayOf(ReportType.SALES)) { loadReport() }
            }
            is Action.SetDateFrom -> { state.value = state.value.copy(dateFrom = action.value); loadReport() }
            is Action.SetDateTo -> { state.value = state.value.copy(dateTo = action.value); loadReport() }
            // Resets both dates to the current month and reloads.
            Action.ClearFilters -> {
                val (from, to) = defaultDateRange()
                state.value = state.value.copy(dateFrom = from, dateTo = to)
                loadReport()
            }
            is Action.Export -> {
                val current = state.value
                val result = current.result
                // resultRange and result are only set together on success. The fallback therefore
                // applies only before any load has succeeded, when result is null and export is
                // refused below.
                val (rangeFrom, rangeTo) = resultRange ?: (current.dateFrom to current.dateTo)
                when {
                    // Validity is checked on the current filter fields, not on resultRange. An
                    // invalid date being typed therefore blocks export even while an older result
                    // is still shown.
                    !isDateRangeValid() -> state.value = state.value.copy(message = "Revisa las fechas: usa el formato AAAA-MM-DD.")
                    result == null || result.rows.isEmpty() ->
                        state.value = state.value.copy(message = "No hay datos para exportar")
                    else -> {
                        val format = action.format
                        // result, rangeFrom and rangeTo are captured before launching, so later
                        // state changes cannot alter this document.
                        scope.launch {
                            // If loading metadata fails, blank business name and timestamp are
                            // used so the export still goes ahead.
                            val meta = runCatching { exporter.loadMeta() }.getOrElse { ReportMeta(businessName = "", generatedAt = "") }
                            val period = "$rangeFrom a $rangeTo"
                            val filters = listOf("Clasificación inferida del precio de venta vs el precio base/menudeo")
                            val kpis = listOf(
                                Kpi("% mayoreo", "${MoneyFormatter.formatDecimal(result.wholesalePct, 1)}%"),
                                Kpi("Ingreso mayoreo", MoneyFormatter.formatCents(result.totalWholesaleCents)),
                                Kpi("Ingreso menudeo", MoneyFormatter.formatCents(result.totalRetailCents)),
                            )
                            val rows = result.rows.map { row ->
                                listOf(
                                    ReportCell.text(row.productName),
                                    ReportCell.text(row.sku),
                                    ReportCell.text(row.categoryName ?: "—"),
                                    ReportCell.moneyCents(row.retailCents),
                                    ReportCell.moneyCents(row.wholesaleCents),
                                    ReportCell.percent(row.wholesalePct),
                                )
                            }
                            // Totals are converted from cents to Double. The chart only needs
                            // their proportion.
                            val chart = Chart.Pie(
                                title = "Mayoreo vs Menudeo",
                                labels = listOf("Mayoreo", "Menudeo"),
                                values = listOf(result.totalWholesaleCents.toDouble(), result.totalRetailCents.toDouble()),
                            )
                            val doc = ReportDocument("Mayoreo vs Menudeo", period, filters, kpis, columns, rows, chart = chart, meta = meta)
                            val ext = when (format) {
                                ExportFormat.PDF -> "pdf"
                                ExportFormat.XLSX -> "xlsx"
                                ExportFormat.CSV -> "csv"
                            }
                            // For PDF the name becomes mayoreo_menudeo_<from>_<to>.pdf, using the
                            // range of the loaded result. The trySend outcome is not checked.
                            effects.trySend(Effect.Export(format, doc, "mayoreo_menudeo_${rangeFrom}_${rangeTo}.$ext"))
                        }
                    }
                }
            }
            Action.DismissError -> state.value = state.value.copy(error = null)
            Action.DismissMessage -> state.value = state.value.copy(message = null)
        }
    }

    private fun loadReport() {
        // The dates are captured now, so the request uses the filters as they were when the load
        // was asked for.
        val snapshot = state.value
        // With invalid dates nothing happens: isLoading stays as it was and the previous result
        // remains visible.
        if (!isDateRangeValid()) return
        state.value = state.value.copy(isLoading = true)
        // For example, two quick date edits start loads 1 and 2. If load 1 finishes last, 1 != 2,
        // so its result or error is dropped.
        val generation = ++loadGeneration
        scope.launch {
            runCatching { repository.getWholesaleReport(snapshot.dateFrom, snapshot.dateTo) }
                .onSuccess {
                    // Only the newest load clears isLoading, sets result and records its range. On
                    // failure, the same check guards setting error and leaves the old result in
                    // place.
                    if (generation == loadGeneration) {
                        resultRange = snapshot.dateFrom to snapshot.dateTo
                        state.value = state.value.copy(isLoading = false, result = it)
                    }
                }
                .onFailure { if (generation == loadGeneration) state.value = state.value.copy(isLoading = false, error = it.message) }
        }
    }

    /**
     * Both current filter strings are passed to DateRanges.areValidDates. Load and export both
     * depend on this check.
     */
    private fun isDateRangeValid(): Boolean =
        DateRanges.areValidDates(state.value.dateFrom, state.value.dateTo)
}
