/*
 * Keeps the state of a sales-by-unit-of-measure report: the date filter strings, loading, error
 * and message fields, and the last loaded result, published as a StateFlow. Every action enters
 * through dispatch. Date changes call refresh, which checks the range and launches a load on the
 * given scope; a generation counter lets only the newest load write back. Export builds a
 * ReportDocument from the current result and metadata and sends it once on a buffered channel with
 * a file name. Start runs the first load and registers refresh with exportRunner for
 * ReportType.SALES changes.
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
import com.brarolia.pos.reports.SalesByUnitResult
import com.brarolia.pos.reports.SalesByUnitSource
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

/**
 * Estado de "Venta por unidad de medida": filtro de fecha
 * y exportación PDF/XLSX/CSV.
 */
class UnitSalesViewModel(
    private val repository: SalesByUnitSource,
    private val dataSource: MetaProvider,
    private val scope: CoroutineScope,
    changes: Flow<ReportType> = emptyFlow(),
) {

    /**
     * Dates are held as raw text as typed. Loading and failing only replace isLoading and error,
     * so the previous result stays visible until a new load succeeds.
     */
    data class State(
        val isLoading: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val dateFrom: String = "",
        val dateTo: String = "",
        val result: SalesByUnitResult? = null,
    )

    /**
     * Each intent runs synchronously in dispatch; only loading and export building are launched on
     * the scope.
     */
    sealed interface Intent {
        data object Start : Intent
        data class SetDateFrom(val value: String) : Intent
        data class SetDateTo(val value: String) : Intent
        data object ClearFilters : Intent
        data object DismissError : Intent
        data object DismissMessage : Intent
        data class Export(val format: ExportFormat) : Intent
    }

    /**
     * Carries a finished document and a name of the form venta_por_unidad_<from>_<to>.<ext>.
     */
    sealed interface ExportEffect {
        data class Export(
            val format: ExportFormat,
            val doc: ReportDocument,
            val fileName: String,
        ) : ExportEffect
    }

    /**
     * The state starts with the default range, so the first refresh passes date validation.
     */
    private val mutableState = MutableStateFlow(defaultDateRange().let { State(dateFrom = it.first, dateTo = it.second) })
    val state: StateFlow<State> = mutableState.asStateFlow()

    /**
     * Effects are sent with trySend, so when the buffer is full an effect is dropped instead of
     * suspending. With receiveAsFlow, each effect reaches only one collector.
     */
    private val effectChannel = Channel<ExportEffect>(Channel.BUFFERED)
    val effects: Flow<ExportEffect> = effectChannel.receiveAsFlow()
    private val exportRunner = ChangeWatcher(changes, scope)

    /**
     * Guards only the initial refresh.
     */
    private var started = false

    /** Incremented by every refresh; only the latest one may write its result. */
    private var refreshGeneration = 0

    fun dispatch(intent: Intent) {
        when (intent) {
            Intent.Start -> {
                if (!started) {
                    started = true
                    refresh()
                }
                // This runs on every Start dispatch, outside the started guard.
                exportRunner.watch(arrayOf(ReportType.SALES)) { refresh() }
            }
            is Intent.SetDateFrom -> {
                // If the new text is not a valid date, refresh returns without loading and the old
                // result stays.
                mutableState.value = state.value.copy(dateFrom = intent.value)
                refresh()
            }
            is Intent.SetDateTo -> {
                mutableState.value = state.value.copy(dateTo = intent.value)
                refresh()
            }
            Intent.ClearFilters -> {
                // The default range is recomputed from the clock at the moment of clearing.
                val (from, to) = defaultDateRange()
                mutableState.value = state.value.copy(dateFrom = from, dateTo = to)
                refresh()
            }
            Intent.DismissError -> mutableState.value = state.value.copy(error = null)
            Intent.DismissMessage -> mutableState.value = state.value.copy(message = null)
            is Intent.Export -> {
                // The dates are captured here, so the period and file name reflect dispatch time
                // even though the document is built later in a coroutine.
                val s = state.value
                val r = s.result
                // The date check comes first, so invalid dates show the format message even when a
                // result exists.
                if (!isDateRangeValid()) {
                    mutableState.value = state.value.copy(message = "Revisa las fechas: usa el formato AAAA-MM-DD.")
                    return
                }
                if (r == null || r.rows.isEmpty()) {
                    mutableState.value = state.value.copy(message = "No hay datos para exportar")
                    return
                }
                scope.launch {
                    // If metadata fails to load, the export still goes ahead with empty business
                    // name and timestamp.
                    val meta = runCatching { dataSource.loadMeta() }
                        .getOrElse { ReportMeta(businessName = "", generatedAt = "") }
                    val period = "${s.dateFrom} a ${s.dateTo}"
                    // Row cells must follow the order of columns. The chart takes the first eight
                    // rows in result order. The rows are known to be non-empty here, so a chart is
                    // always attached.
                    val doc = ReportDocument(
                        title = "Venta por unidad de medida",
                        period = period,
                        kpis = listOf(
                            Kpi("Unidad top", r.topUnit ?: "—"),
                            Kpi("Ingreso total", MoneyFormatter.formatCents(r.totalRevenueCents)),
                            Kpi("Unidades distintas", r.rows.size.toString()),
                        ),
                        columns = columns,
                        rows = r.rows.map { row ->
                            listOf(
                                ReportCell.Factory.text(row.unit),
                                ReportCell.Factory.number(row.qtySold),
                                ReportCell.Factory.wholeNumber(row.lineCount),
                                ReportCell.Factory.moneyCents(row.revenueCents),
                                ReportCell.Factory.percent(row.pctOfTotal),
                            )
                        },
                        chart = r.rows.take(8).takeIf { it.isNotEmpty() }?.let { top ->
                            Chart.Pie(
                                title = "Ingreso por unidad",
                                labels = top.map { it.unit },
                                values = top.map { it.revenueCents.toDouble() },
                            )
                        },
                        meta = meta,
                    )
                    // This when is exhaustive over ExportFormat, so adding a format requires a new
                    // extension here.
                    val ext = when (intent.format) {
                        ExportFormat.PDF -> "pdf"; ExportFormat.XLSX -> "xlsx"; ExportFormat.CSV -> "csv"
                    }
                    effectChannel.trySend(
                        ExportEffect.Export(intent.format, doc, "venta_por_unidad_${s.dateFrom}_${s.dateTo}.$ext"),
                    )
                }
            }
        }
    }

    private fun refresh() {
        // The request uses the dates at call time. Overlapping refreshes are not cancelled, but
        // only the most recent one writes its result when it completes.
        val snapshot = state.value
        if (!isDateRangeValid()) return
        // The counter moves only after validation passes, so an invalid range leaves an in-flight
        // load free to write. For example, refreshes 1 and 2 overlap; if 1 finishes last, it sees
        // 1 != 2 and its result is dropped.
        val generation = ++refreshGeneration
        mutableState.value = state.value.copy(isLoading = true)
        scope.launch {
            // Results are copied into the current state, so date edits made while loading are
            // kept. When throwable.message is null, a generic error text is shown.
            runCatching { repository.loadSalesByUnit(snapshot.dateFrom, snapshot.dateTo) }
                .onSuccess { result ->
                    if (generation != refreshGeneration) return@onSuccess
                    mutableState.value = state.value.copy(isLoading = false, result = result)
                }
                .onFailure { throwable ->
                    if (generation != refreshGeneration) return@onFailure
                    // The existing result is not cleared on failure.
                    mutableState.value = state.value.copy(
                        isLoading = false,
                        error = throwable.message ?: "No se pudo cargar el reporte",
                    )
                }
        }
    }

    /**
     * This reads the live state rather than a captured snapshot, which is why refresh checks after
     * taking its snapshot of the same values.
     */
    private fun isDateRangeValid(): Boolean {
        val s = state.value
        return DateRanges.areValidDates(s.dateFrom, s.dateTo)
    }

    companion object {
        /**
         * The order must match the five cells built per row in the export.
         */
        private val columns = listOf(
            ReportColumn("Unidad", ColumnType.TEXT, weight = 1.5f),
            ReportColumn("Cantidad vendida", ColumnType.NUMBER, weight = 1f),
            ReportColumn("Renglones", ColumnType.NUMBER, weight = 1f),
            ReportColumn("Ingreso", ColumnType.MONEY_CENTS, weight = 1f),
            ReportColumn("% del total", ColumnType.PERCENT, weight = 1f),
        )

        /** Rango inicial: del día 1 del mes actual al día de hoy, en la zona del sistema. */
        private fun defaultDateRange(): Pair<String, String> {
            // LocalDate.toString yields the yyyy-MM-dd form that the validation message asks for.
            // On the first day of a month, from and to are equal.
            val today: LocalDate = Clock.System.todayIn(TimeZone.currentSystemDefault())
            val monthStart = LocalDate(today.year, today.monthNumber, 1)
            return (monthStart.toString() to today.toString())
        }
    }
}
