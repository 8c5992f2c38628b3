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
import com.brarolia.pos.reports.DiscountReportSource
import com.brarolia.pos.reports.DiscountsReportResult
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
 * Discounts & promotions report. The [source] flow reports which kinds of
 * data changed; a [ReportType.SALES] change reloads the summary.
 */
class DiscountReportViewModel(
    private val repository: DiscountReportSource,
    private val exporter: MetaProvider,
    private val scope: CoroutineScope,
    source: Flow<ReportType> = emptyFlow()
) {

    /**
     * Every user input reaches the view model as one of these actions through onAction; the date
     * setters and ClearFilters trigger a reload, while Export only reads the loaded result.
     */
    sealed interface ReportAction {
        data object Start : ReportAction

        data class SetDateFrom(val value: String) : ReportAction
        data class SetDateTo(val value: String) : ReportAction
        data object ClearFilters : ReportAction
        data class Export(val format: ExportFormat) : ReportAction
        data object DismissError : ReportAction
        data object DismissMessage : ReportAction
    }

    /**
     * Dates are kept as the raw strings the user typed and are only checked through
     * DateRanges.areValidDates when a load or export is attempted, so an invalid value can sit in
     * state while result still holds the last successfully loaded report.
     */
    data class State(
        val isLoading: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val dateFrom: String = "",
        val dateTo: String = "",
        val result: DiscountsReportResult? = null,
    )

    /**
     * One-shot outputs for the UI, kept out of State so an export is not repeated when the state
     * is collected again.
     */
    sealed interface ReportEffect {
        data class Export(
            val format: ExportFormat,
            val doc: ReportDocument,
            val fileName: String,
        ) : ReportEffect
    }

    /**
     * The initial range runs from day 1 of the current month to today; on the 17th of a month,
     * dateFrom is the 1st and dateTo is the 17th of that month.
     */
    private val mutableState = defaultDateRange().let { (dateFrom, dateTo) ->
        MutableStateFlow(State(dateFrom = dateFrom, dateTo = dateTo))
    }
    val uiState: StateFlow<State> = mutableState.asStateFlow()

    /**
     * trySend on this buffered channel returns without suspending, and with receiveAsFlow each
     * effect is delivered to only one collector.
     */
    private val effectChannel = Channel<ReportEffect>(Channel.BUFFERED)
    val effects: Flow<ReportEffect> = effectChannel.receiveAsFlow()

    private val sessionGate = ChangeWatcher(source, scope)
    /**
     * Guards the first load so that repeated Start actions do not each start an extra immediate
     * load.
     */
    private var started = false
    /**
     * Each loadSummary call takes the next number; a finished load writes state only if its number
     * is still the latest. If a SetDateFrom load (1) finishes after a later SetDateTo load (2),
     * its result is discarded because 1 differs from 2.
     */
    private var loadGeneration = 0

    fun onAction(action: ReportAction) {
        when (action) {
            ReportAction.Start -> {
                // Load once, then reload whenever sales data changes.
                if (!started) { started = true; loadSummary() }
                // This registration sits outside the started guard, so it runs on every Start; the
                // callback reloads with whatever dates are in state when a SALES change arrives.
                sessionGate.watch(arrayOf(ReportType.SALES)) { loadSummary() }
            }
            is ReportAction.SetDateFrom -> {
                // When the new date fails validation, loadSummary returns early, leaving the old
                // result and isLoading untouched.
                mutableState.value = mutableState.value.copy(dateFrom = action.value)
                loadSummary()
            }
            is ReportAction.SetDateTo -> {
                mutableState.value = mutableState.value.copy(dateTo = action.value)
                loadSummary()
            }
            ReportAction.ClearFilters -> {
                // The default is recomputed here rather than reused from construction, so clearing
                // always resets to the current month up to today.
                val default = defaultDateRange()
                mutableState.value = mutableState.value.copy(
                    dateFrom = default.first,
                    dateTo = default.second
                )
                loadSummary()
            }
            is ReportAction.Export -> {
                // The state is read once, before launching, so the document and file name use the
                // dates and result from the moment of the action even if state changes while the
                // metadata loads.
                val state = mutableState.value
                val result = state.result
                when {
                    !isDateRangeValid() ->
                        mutableState.value = mutableState.value.copy(message = "Revisa las fechas: usa el formato AAAA-MM-DD.")
                    result != null && result.rows.isNotEmpty() -> {
                        scope.launch {
                            // A failing metadata lookup does not stop the export; the document is
                            // built with empty business name and generation time instead.
                            val meta = runCatching { exporter.loadMeta() }
                                .getOrElse { ReportMeta(businessName = "", generatedAt = "") }
                            val period = "${state.dateFrom} a ${state.dateTo}"

                            val kpis = listOf(
                                Kpi("Total descontado", MoneyFormatter.formatCents(result.totalDiscountCents)),
                                Kpi("Ventas con descuento", result.salesWithDiscount.toString()),
                                Kpi("% de ventas", MoneyFormatter.formatDecimal(result.pctSalesWithDiscount, 1) + "%"),
                                Kpi("Promo más usada", result.topPromoName ?: "—"),
                            )

                            val columns = COLUMNS

                            // The order of cells in each row must match the order of COLUMNS,
                            // because the two lists are paired by position.
                            val rows = result.rows.map { row ->
                                listOf(
                                    ReportCell.text(row.promoName),
                                    ReportCell.wholeNumber(row.applications),
                                    ReportCell.number(row.units),
                                    ReportCell.moneyCents(row.discountCents),
                                    ReportCell.percent(row.pctOfTotal),
                                )
                            }

                            // The chart takes the first ten rows in the order the repository
                            // returned them.
                            val chart = result.rows.take(10).let { topRows ->
                                if (topRows.isEmpty()) null else Chart.Bars(
                                    title = "Descuento por promoción",
                                    labels = topRows.map { it.promoName },
                                    values = topRows.map { it.discountCents.toDouble() },
                                    horizontal = true,
                                    moneyCents = true
                                )
                            }

                            val doc = ReportDocument(
                                title = "Descuentos y promociones",
                                period = period,
                                kpis = kpis,
                                columns = columns,
                                rows = rows,
                                chart = chart,
                                meta = meta
                            )

                            // This when is used as an expression, so it must cover every
                            // ExportFormat value; adding a format requires a branch here.
                            val ext = when (action.format) {
                                ExportFormat.PDF -> "pdf"
                                ExportFormat.XLSX -> "xlsx"
                                ExportFormat.CSV -> "csv"
                            }
                            // For XLSX the name is descuentos_, then dateFrom, an underscore,
                            // dateTo, and .xlsx.
                            val fileName = "descuentos_${state.dateFrom}_${state.dateTo}.$ext"
                            effectChannel.trySend(ReportEffect.Export(action.format, doc, fileName))
                        }
                    }
                    else -> mutableState.value = mutableState.value.copy(message = "No hay datos para exportar")
                }
            }
            ReportAction.DismissError ->
                mutableState.value = mutableState.value.copy(error = null)
            ReportAction.DismissMessage ->
                mutableState.value = mutableState.value.copy(message = null)
        }
    }

    private fun loadSummary() {
        // The dates are captured before launching, so the request uses exactly the range that was
        // validated, even if a later action changes state meanwhile.
        val state = mutableState.value
        if (!isDateRangeValid()) return

        // isLoading is set before the coroutine starts and is cleared only by the latest
        // generation, so it stays true while any newer load is pending.
        mutableState.value = mutableState.value.copy(isLoading = true)
        val generation = ++loadGeneration
        scope.launch {
            runCatching {
                repository.buildDiscountReport(
                    from = state.dateFrom,
                    to = state.dateTo
                )
            }
                .onSuccess { result ->
                    if (generation != loadGeneration) return@onSuccess
                    // A successful load replaces result but leaves any earlier error message in
                    // place until DismissError.
                    mutableState.value = mutableState.value.copy(isLoading = false, result = result)
                }
                .onFailure { throwable ->
                    if (generation != loadGeneration) return@onFailure
                    // On failure the previous result is kept, so the screen and exports still show
                    // the last good report alongside the error.
                    mutableState.value = mutableState.value.copy(
                        isLoading = false,
                        error = throwable.message
                    )
                }
        }
    }

    private fun isDateRangeValid(): Boolean {
        val state = mutableState.value
        return DateRanges.areValidDates(state.dateFrom, state.dateTo)
    }

    private companion object {
        /**
         * Column weights give the promotion name twice the width of a plain number column.
         */
        val COLUMNS = listOf(
            ReportColumn("Promoción", ColumnType.TEXT, 2f),
            ReportColumn("# aplicaciones", ColumnType.NUMBER, 1f),
            ReportColumn("Unidades", ColumnType.NUMBER, 1f),
            ReportColumn("Monto descontado", ColumnType.MONEY_CENTS, 1.2f),
            ReportColumn("% del total", ColumnType.PERCENT, 0.9f),
        )

        /**
         * LocalDate.toString yields ISO year-month-day text, using the device's current time zone
         * to decide which day is today.
         */
        private fun defaultDateRange(): Pair<String, String> {
            val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
            val first = LocalDate(today.year, today.monthNumber, 1)
            return first.toString() to today.toString()
        }
    }
}
