/*
 * Drives a screen that compares sales between two date ranges, A and B, grouped by category or by
 * product, and turns the loaded comparison into an exportable report. Every user input arrives
 * through dispatch. Dispatch rewrites the single UiState held in mutableState and, for date,
 * period and grouping changes, calls load to fetch a fresh PeriodComparisonResult from the source.
 * Export builds a ReportDocument from the result already in state instead of fetching again. It
 * hands that document to the UI as a one-off ExportRequest on the events channel. The initial
 * state is seeded with the month preset, but nothing is fetched until Load or an edit is
 * dispatched.
 */
package com.brarolia.pos.abc

import androidx.lifecycle.ViewModel
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.PeriodComparisonResult
import androidx.lifecycle.viewModelScope
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.core.report.ReportMetaProvider
import com.brarolia.pos.reports.PaymentSummarySource
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.LocalDate
import kotlinx.datetime.minus
import kotlinx.datetime.plus

/** Period comparison (A = the earlier period, B = the current one) by category or by product. */
class ComparisonReportPresenter(
    private val source: PaymentSummarySource,
    private val metaProvider: ReportMetaProvider,
) : ViewModel() {

    /** Preset ranges: B ends today and A is the same span just before it; CUSTOM keeps the typed dates. */
    enum class Period(val label: String) { MONTH("Este mes"), WEEK("Últimos 7 días"), CUSTOM("Personalizado") }

    /**
     * Dates are kept as the raw typed strings so that partly typed input can sit in state, and
     * load checks them before use. result keeps the last successful comparison while a new one
     * loads or after a failed one.
     */
    data class UiState(
        val period: Period = Period.MONTH,
        val byProduct: Boolean = false,
        val periodAStart: String = "",
        val periodAEnd: String = "",
        val periodBStart: String = "",
        val periodBEnd: String = "",
        val result: PeriodComparisonResult? = null,
        val isLoading: Boolean = false,
        val errorMessage: String? = null,
        val infoMessage: String? = null,
    )

    /**
     * Load reloads with the current inputs. ErrorShown and MessageShown only clear the matching
     * message once the UI has displayed it, and they trigger no fetch.
     */
    sealed interface Action {
        data object Load : Action
        data object ErrorShown : Action
        data object MessageShown : Action
        data class SelectPeriod(val period: Period) : Action
        data class SetByProduct(val byProduct: Boolean) : Action
        data class SetPeriodAStart(val value: String) : Action
        data class SetPeriodAEnd(val value: String) : Action
        data class SetPeriodBStart(val value: String) : Action
        data class SetPeriodBEnd(val value: String) : Action
        data class Export(val format: ExportFormat) : Action
    }

    /**
     * Requests go out once through events rather than through state, so a resubscription to state
     * cannot start a second export.
     */
    sealed interface ExportRequest {
        data class Document(val format: ExportFormat, val document: ReportDocument, val fileName: String) : ExportRequest
    }

    /**
     * Seeded through ranges so the month preset's four dates are filled in from the start.
     */
    private val mutableState = MutableStateFlow(ranges(UiState(), Period.MONTH))
    val state: StateFlow<UiState> = mutableState.asStateFlow()
    /**
     * BUFFERED lets comparePeriods send with trySend, which never suspends, and receiveAsFlow
     * hands each request to a single collector once.
     */
    private val effects = Channel<ExportRequest>(Channel.BUFFERED)
    val events = effects.receiveAsFlow()

    /**
     * The state is read once as s, so every branch builds its copy from the same snapshot.
     */
    fun dispatch(action: Action) {
        val s = mutableState.value
        // Editing any of the four dates switches the period to CUSTOM, so the selector no longer
        // shows a preset for hand-typed dates. Every branch that goes through update also reloads.
        when (action) {
            Action.Load -> load()
            Action.ErrorShown -> mutableState.value = s.copy(errorMessage = null)
            Action.MessageShown -> mutableState.value = s.copy(infoMessage = null)
            is Action.SelectPeriod -> update(ranges(s, action.period))
            is Action.SetByProduct -> update(s.copy(byProduct = action.byProduct))
            is Action.SetPeriodAStart -> update(s.copy(period = Period.CUSTOM, periodAStart = action.value))
            is Action.SetPeriodAEnd -> update(s.copy(period = Period.CUSTOM, periodAEnd = action.value))
            is Action.SetPeriodBStart -> update(s.copy(period = Period.CUSTOM, periodBStart = action.value))
            is Action.SetPeriodBEnd -> update(s.copy(period = Period.CUSTOM, periodBEnd = action.value))
            is Action.Export -> {
                // Export works from the result already on screen, so it reflects the last
                // successful load, which may be older than half-typed dates now in the inputs.
                val result = s.result
                // With no result or no rows only an info message is set. Otherwise the snapshot s
                // is passed along, so the title and file name use the dates in state at the moment
                // of the request.
                if (result == null || result.rows.isEmpty()) mutableState.value = s.copy(infoMessage = "No hay datos para exportar")
                else viewModelScope.launch { comparePeriods(result, s, action.format) }
            }
        }
    }

    /**
     * State is written before load runs because load reads mutableState.value rather than taking
     * the new state as an argument.
     */
    private fun update(next: UiState) {
        mutableState.value = next
        load()
    }

    /** Half-typed dates skip the load and keep the last result. */
    private fun load() {
        val s = mutableState.value
        // Both ranges must pass DateRanges.areValidDates. When either fails, the method returns
        // before isLoading is set, so the previous result stays visible.
        if (!DateRanges.areValidDates(s.periodAStart, s.periodAEnd) || !DateRanges.areValidDates(s.periodBStart, s.periodBEnd)) return
        mutableState.value = s.copy(isLoading = true)
        // Completion copies mutableState.value, not s, so inputs changed while the fetch was
        // running are not overwritten. Only isLoading and either result or errorMessage are
        // replaced.
        viewModelScope.launch {
            runCatching { source.fetchPaymentSummary(s.periodAStart, s.periodAEnd, s.periodBStart, s.periodBEnd, s.byProduct) }
                .onSuccess { mutableState.value = mutableState.value.copy(isLoading = false, result = it) }
                .onFailure { mutableState.value = mutableState.value.copy(isLoading = false, errorMessage = it.message) }
        }
    }

    /**
     * Returns s with the preset's dates filled in. CUSTOM only changes the period and leaves
     * whatever dates are already there.
     */
    private fun ranges(s: UiState, period: Period): UiState {
        val today = DateRanges.today()
        return when (period) {
            Period.MONTH -> {
                // If today is the 15th, B runs from the 1st of this month to today. A runs from
                // the 1st of the previous month to that month's last day, found as the day before
                // this month's 1st.
                val start = LocalDate(today.year, today.monthNumber, 1)
                val prev = start.minus(1, DateTimeUnit.MONTH)
                s.copy(period = period, periodAStart = prev.toString(), periodAEnd = start.minus(1, DateTimeUnit.DAY).toString(),
                    periodBStart = start.toString(), periodBEnd = today.toString())
            }
            Period.WEEK -> {
                // B is seven days ending today, so start is today minus 6. A is the seven days
                // from start minus 7 to start minus 1, directly before B with no overlap or gap.
                val start = today.minus(6, DateTimeUnit.DAY)
                s.copy(period = period, periodAStart = start.minus(7, DateTimeUnit.DAY).toString(), periodAEnd = start.minus(1, DateTimeUnit.DAY).toString(),
                    periodBStart = start.toString(), periodBEnd = today.toString())
            }
            Period.CUSTOM -> s.copy(period = period)
        }
    }

    /** The KPI value is B's figure with its change against A. */
    private fun kpi(label: String, value: String, a: Number, b: Number): Kpi {
        // With A 200 and B 250, the change is (250 - 200) / 200 * 100 = 25, shown with a plus
        // sign. With B 150 it is -25, and the minus comes from the number itself. A zero A avoids
        // a division by zero: any positive B then counts as 100 and a zero B as 0.
        val (x, y) = a.toDouble() to b.toDouble()
        val pct = if (x > 0.0) (y - x) / x * 100.0 else if (y > 0.0) 100.0 else 0.0
        return Kpi(label, "$value (${if (pct >= 0) "+" else ""}${MoneyFormatter.formatDecimal(pct, 1)}%)")
    }

    /**
     * Five columns in the same order as the five cells built per row in comparePeriods, so both
     * must change together.
     */
    private fun defaultColumns() = listOf(
        ReportColumn("Concepto", ColumnType.TEXT, 2f),
        ReportColumn("Periodo A", ColumnType.MONEY_CENTS),
        ReportColumn("Periodo B", ColumnType.MONEY_CENTS),
        ReportColumn("Δ $", ColumnType.MONEY_CENTS),
        ReportColumn("Δ %", ColumnType.PERCENT, 0.9f),
    )

    private suspend fun comparePeriods(
        data: PeriodComparisonResult,
        current: UiState,
        format: ExportFormat,
    ) {
        // If loading meta throws, a default ReportMeta is used so the export still goes ahead.
        val meta = runCatching { metaProvider.loadMeta() }.getOrDefault(ReportMeta("", null, "", null))
        val a = data.totalsA
        val b = data.totalsB
        // The chart shows the ten rows with the highest period B value
        val chartRows = data.rows.sortedByDescending { it.valueBCents }.take(10)
        val groupTitle = if (current.byProduct) "Por producto" else "Por categoría"
        // The KPIs show B's totals with their change against A. The rows keep the order of
        // data.rows, while the chart uses its own sorted top ten.
        val document = ReportDocument(
            title = "Comparativo de periodos · $groupTitle",
            period = "A: ${current.periodAStart} a ${current.periodAEnd}  ·  B: ${current.periodBStart} a ${current.periodBEnd}",
            kpis = listOf(
                kpi("Ventas", MoneyFormatter.formatCents(b.revenueCents), a.revenueCents, b.revenueCents),
                kpi("# ventas", b.salesCount.toString(), a.salesCount, b.salesCount),
                kpi("Ticket promedio", MoneyFormatter.formatCents(b.averageRevenueCents), a.averageRevenueCents, b.averageRevenueCents),
                kpi("Unidades", MoneyFormatter.formatCompact(b.units), a.units, b.units),
            ),
            columns = defaultColumns(),
            rows = data.rows.map { row ->
                listOf(
                    ReportCell.Factory.text(row.concept),
                    ReportCell.Factory.moneyCents(row.valueACents),
                    ReportCell.Factory.moneyCents(row.valueBCents),
                    ReportCell.Factory.moneyCents(row.differenceCents),
                    ReportCell.Factory.percent(row.changePercent),
                )
            },
            chart = if (chartRows.isNotEmpty()) Chart.Bars(
                title = "Ingreso periodo B",
                labels = chartRows.map { it.concept },
                values = chartRows.map { it.valueBCents.toDouble() },
                horizontal = true,
                moneyCents = true,
            ) else null,
            meta = meta,
        )

        // As an exhaustive when over ExportFormat without an else branch, a new format value will
        // need its own extension branch here.
        val extension = when (format) {
            ExportFormat.PDF -> "pdf"
            ExportFormat.XLSX -> "xlsx"
            ExportFormat.CSV -> "csv"
        }
        // trySend does not suspend, and the file is named after period B's range.
        effects.trySend(ExportRequest.Document(
            format = format,
            document = document,
            fileName = "comparativo_${current.periodBStart}_${current.periodBEnd}.$extension",
        ))
    }
}
