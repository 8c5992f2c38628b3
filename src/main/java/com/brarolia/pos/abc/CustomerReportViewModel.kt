/*
 * Keeps the state of the customer report, loads the report from the repository for a chosen window
 * of days, and turns the loaded result into an export document. Every change goes through
 * dispatch, which updates the shared state flow at once and runs loads and exports in the supplied
 * scope. A generation counter drops the outcome of any load that a newer load has overtaken.
 * Exports reach the screen as one-time effects, and the report reloads when sales or customers
 * change.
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
import com.brarolia.pos.reports.CustomerReportResult
import com.brarolia.pos.reports.CustomerReportSource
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
import kotlin.time.ExperimentalTime

/**
 * ViewModel del reporte de «Clientes».
 */
class CustomerReportViewModel(
    private val repository: CustomerReportSource,
    private val exporter: MetaProvider,
    private val scope: CoroutineScope,
    sourceChanges: Flow<ReportType> = emptyFlow(),
) {
    /**
     * The default of 90 days is one of the values in dayOptions. result stays null until a load
     * succeeds, and error and message are cleared only by their dismiss actions.
     */
    data class State(val isLoading: Boolean = false, val error: String? = null,
        val message: String? = null, val days: Int = 90, val result: CustomerReportResult? = null)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * The channel is buffered, so trySend can store an effect before anyone collects.
     * receiveAsFlow hands each effect to a single collector, so each export is consumed once.
     */
    private val effectChannel = Channel<ReportEffect>(Channel.BUFFERED)
    val effects: Flow<ReportEffect> = effectChannel.receiveAsFlow()

    // Observa los cambios de los datos de origen.
    private val dataSyncer = ChangeWatcher(sourceChanges, scope)
    /**
     * Makes sure only the first Start triggers the initial load, while watch is still registered
     * on every Start.
     */
    private var loadStarted = false
    /**
     * Each load increments this counter and keeps its own copy. For example, SetDays(30) followed
     * by SetDays(60) starts loads 1 and 2, and if load 1 finishes last it sees 1 != 2 and its
     * result is thrown away.
     */
    private var loadGeneration = 0

    /**
     * These are values the screen can offer. SetDays accepts any number without checking it
     * against this list.
     */
    val dayOptions = listOf(30, 60, 90, 180)

    sealed interface ReportAction {
        data object Start : ReportAction
        data object DismissError : ReportAction
        data object DismissMessage : ReportAction
        data class SetDays(val days: Int) : ReportAction
        data class Export(val format: ExportFormat) : ReportAction
    }

    sealed interface ReportEffect {
        data class Export(val format: ExportFormat, val doc: ReportDocument, val fileName: String) : ReportEffect
    }

    /**
     * Every state change happens on the calling thread before any coroutine starts, so the spinner
     * or the message shows up right away.
     */
    fun dispatch(action: ReportAction) {
        when (action) {
            is ReportAction.Start -> {
                if (!loadStarted) { loadStarted = true; loadCustomers() }
                // Recarga el reporte cuando cambian ventas o clientes.
                dataSyncer.watch(arrayOf(ReportType.SALES, ReportType.CUSTOMERS)) { loadCustomers() }
            }
            is ReportAction.SetDays -> { _state.value = _state.value.copy(days = action.days); loadCustomers() }
            is ReportAction.Export -> {
                // Reads state before launching, so the export uses the days and result that were
                // current at dispatch even if a reload replaces them later.
                val s = _state.value
                val result = s.result
                // When there is no result, or the result has no rows, the action only sets a
                // message and no export runs.
                if (result != null && result.rows.isNotEmpty()) {
                    scope.launch {
                        // If loading the metadata fails, an empty ReportMeta is used instead, so
                        // the export still produces a document.
                        val meta = runCatching { exporter.loadMeta() }.getOrElse { ReportMeta("", null, "", null) }
                        val period = "Activo = compró en ${s.days} días"
                        val kpis = listOf(
                            Kpi("Activos", "${result.activeCount}"),
                            Kpi("Nuevos", "${result.newCount}"),
                            Kpi("Ticket promedio", MoneyFormatter.formatCents(result.avgTicketCents)),
                            Kpi("Inactivos", "${result.inactiveCount}"),
                        )
                        // The cells follow the order of the columns list in the companion object.
                        // A null phone, last purchase or day count becomes a dash, and take(10)
                        // keeps only the first ten characters of the last-purchase text.
                        val rows = result.rows.map { r ->
                            listOf(
                                ReportCell.Factory.text(r.name),
                                ReportCell.Factory.text(r.phone ?: "—"),
                                ReportCell.Factory.wholeNumber(r.purchaseCount),
                                ReportCell.Factory.moneyCents(r.totalCents),
                                ReportCell.Factory.moneyCents(r.ticketAvgCents),
                                ReportCell.Factory.text(r.lastPurchaseAt?.take(10) ?: "—"),
                                r.daysSinceLastPurchase?.let { ReportCell.Factory.integer(it) } ?: ReportCell.Factory.text("—"),
                                ReportCell.Factory.text(if (r.active) "Activo" else "Inactivo"),
                            )
                        }
                        // Takes the first ten rows with a positive total in the order the
                        // repository returned them. Nothing here sorts the rows.
                        val top = result.rows.filter { it.totalCents > 0 }.take(10)
                        val chart = if (top.isNotEmpty()) Chart.Bars("Top clientes por total",
                            top.map { it.name }, top.map { it.totalCents.toDouble() }, horizontal = true, moneyCents = true) else null
                        val doc = ReportDocument("Clientes", period, kpis = kpis, columns = columns, rows = rows, chart = chart, meta = meta)
                        // For example, 90 days with XLSX gives the file name "clientes_90d.xlsx".
                        val ext = when (action.format) { ExportFormat.PDF -> "pdf"; ExportFormat.XLSX -> "xlsx"; ExportFormat.CSV -> "csv" }
                        // trySend does not suspend, and its result is not checked.
                        effectChannel.trySend(ReportEffect.Export(action.format, doc, "clientes_${s.days}d.$ext"))
                    }
                } else _state.value = _state.value.copy(message = "No hay datos para exportar")
            }
            is ReportAction.DismissError -> _state.value = _state.value.copy(error = null)
            is ReportAction.DismissMessage -> _state.value = _state.value.copy(message = null)
        }
    }

    /**
     * Reads days from state before launching, so a later SetDays needs its own load. isLoading is
     * set before the coroutine runs.
     */
    private fun loadCustomers() {
        val s = _state.value
        val gen = ++loadGeneration
        _state.value = _state.value.copy(isLoading = true)
        scope.launch {
            try {
                // The range start is an ISO start-of-day string, while the end is a count of local
                // epoch days.
                val fromDate = daysAgoDate(s.days)
                val toDate = todayEpochDays()  // día local de hoy
                val result = repository.buildReport(fromDate, toDate)
                // A load that has been overtaken leaves the state alone, including isLoading,
                // which the newer load clears.
                if (gen != loadGeneration) return@launch
                // Soltar el spinner conservando el resto del estado.
                _state.value = _state.value.copy(isLoading = false, result = result)
            } catch (e: Throwable) {
                if (gen != loadGeneration) return@launch
                // The exception message can be null, in which case the spinner stops without
                // showing an error.
                _state.value = _state.value.copy(isLoading = false, error = e.message)
            }
        }
    }

    /** Inicio del rango = hoy − [days] días (calendario local). */
    @OptIn(ExperimentalTime::class)
    private fun daysAgoDate(days: Int): String {
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // For example, if today is epoch day 20000 and days is 90, the start is epoch day 19910 in
        // the local time zone.
        val from = LocalDate.fromEpochDays(today.toEpochDays() - days)
        return DateRanges.startOfDayIso(from.toString())
    }

    @OptIn(ExperimentalTime::class)
    private fun todayEpochDays(): Long = Clock.System.todayIn(TimeZone.currentSystemDefault()).toEpochDays()

    companion object {
        // One list shared by every instance. Its order and types must match the cells built for
        // each export row.
        private val columns = listOf(
            ReportColumn("Cliente", ColumnType.TEXT, 1.8f),
            ReportColumn("Teléfono", ColumnType.TEXT, 1.1f),
            ReportColumn("# compras", ColumnType.NUMBER, 0.9f),
            ReportColumn("Total", ColumnType.MONEY_CENTS, 1.0f),
            ReportColumn("Ticket prom.", ColumnType.MONEY_CENTS, 1.0f),
            ReportColumn("Última compra", ColumnType.TEXT, 1.1f),
            ReportColumn("Días", ColumnType.NUMBER, 0.8f),
            ReportColumn("Estado", ColumnType.TEXT, 0.9f),
        )
    }
}
