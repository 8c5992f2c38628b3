/*
 * Drives an ABC analysis screen by turning intents into updates of a single State exposed as a
 * StateFlow. Each filter change stores the new value and calls runAnalysis, which loads the report
 * on the supplied scope and uses a generation counter so only the newest load writes its result.
 * Start is needed once: it watches sales, inventory-lot and catalog changes, loads the category
 * list and runs the first analysis. Export builds a ReportDocument from the last result and hands
 * it to the UI as a one-shot Effect through a channel, not through state.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.core.format.MoneyFormatter as CurrencyFormatter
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
import com.brarolia.pos.reports.AbcMetric
import com.brarolia.pos.reports.AbcReportSource
import com.brarolia.pos.reports.AbcResult
import com.brarolia.pos.reports.AbcThresholds
import com.brarolia.pos.reports.FilterOption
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
 * With the default empty changes flow, the watcher gets no change events, so reloads come only
 * from intents.
 */
class AbcAnalysisViewModel(
    private val analysisRepository: AbcReportSource,
    private val reportGenerator: MetaProvider,
    private val scope: CoroutineScope,
    changes: Flow<ReportType> = emptyFlow(),
) {

    /**
     * Dates are held as the raw strings the user typed and are checked by DateRanges before any
     * load or export. The error field is set by failed loads and message by export notices. The
     * result field keeps the last successful report while a newer one loads.
     */
    data class State(
        val isLoading: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val dateFrom: String = "",
        val dateTo: String = "",
        val base: AbcMetric = AbcMetric.REVENUE,
        val categoryId: String? = null,
        val categories: List<FilterOption> = emptyList(),
        val result: AbcResult? = null,
    )

    sealed interface Intent {
        data object Start : Intent
        data class SetDateFrom(val value: String) : Intent
        data class SetDateTo(val value: String) : Intent
        data class SetBase(val base: AbcMetric) : Intent
        data class SetCategory(val categoryId: String?) : Intent
        data class Export(val format: ExportFormat) : Intent
        data object ClearFilters : Intent
        data object DismissError : Intent
        data object DismissMessage : Intent
    }

    /**
     * Effects go through a channel rather than State, so a finished export is not replayed when
     * the UI collects state again.
     */
    sealed interface Effect {
        data class Export(val format: ExportFormat, val doc: ReportDocument, val fileName: String) : Effect
    }

    private val mutableState: MutableStateFlow<State>
    val state: StateFlow<State>

    private val effects = Channel<Effect>(Channel.BUFFERED)
    /**
     * receiveAsFlow hands each effect to a single collector, and buffered effects wait until one
     * collects.
     */
    val effectFlow: Flow<Effect> = effects.receiveAsFlow()

    private val dataSync = ChangeWatcher(changes, scope)

    private var started = false

    /**
     * Bumped for every launched analysis. A load only writes state if its number is still the
     * latest. For example, if base and then category change quickly, loads 1 and 2 start, and a
     * late reply from load 1 is ignored.
     */
    private var analysisGeneration = 0

    /**
     * The default range is computed before the state flow exists, so the first State already has
     * valid dates.
     */
    init {
        val (from, to) = defaultDateRange()
        mutableState = MutableStateFlow(State(dateFrom = from, dateTo = to))
        state = mutableState.asStateFlow()
    }

    fun handleIntent(intent: Intent) {
        when (intent) {
            is Intent.Start -> {
                // The flag makes repeated Start intents harmless, so the watcher and the category
                // load are set up once.
                if (!started) {
                    started = true
                    // On each watched change, the analysis reruns with whatever filters are
                    // current at that moment.
                    dataSync.watch(arrayOf(
                        ReportType.SALES,
                        ReportType.INVENTORY_LOTS,
                        ReportType.CATALOG,
                    )) { runAnalysis() }
                    // getOrThrow turns a failed Result into an exception for runCatching. On
                    // failure, categories stay empty and no error is shown.
                    scope.launch {
                        runCatching { analysisRepository.loadCategories().getOrThrow() }
                            .onSuccess { categories ->
                                mutableState.value = mutableState.value.copy(categories = categories)
                            }
                    }
                    runAnalysis()
                }
            }

            is Intent.SetDateFrom -> {
                // Each setter stores the value first, because runAnalysis reads filters from
                // state. If the dates are invalid, no load starts and the old result stays.
                mutableState.value = mutableState.value.copy(dateFrom = intent.value)
                runAnalysis()
            }

            is Intent.SetDateTo -> {
                mutableState.value = mutableState.value.copy(dateTo = intent.value)
                runAnalysis()
            }

            is Intent.SetBase -> {
                mutableState.value = mutableState.value.copy(base = intent.base)
                runAnalysis()
            }

            is Intent.SetCategory -> {
                mutableState.value = mutableState.value.copy(categoryId = intent.categoryId)
                runAnalysis()
            }

            is Intent.Export -> {
                // The snapshot is taken before launching, so the document matches the filters and
                // result at the moment of the request, even if state changes meanwhile.
                val current = mutableState.value
                val result = current.result
                // Dates are checked first, so a malformed date wins over the no-data message.
                if (!isDateRangeValid()) {
                    mutableState.value = mutableState.value.copy(message = "Revisa las fechas: usa el formato AAAA-MM-DD.")
                } else if (result == null || result.rows.isEmpty()) {
                    mutableState.value = mutableState.value.copy(message = "No hay datos para exportar")
                } else {
                    val format = intent.format
                    scope.launch {
                        // If the metadata can't be loaded, the export still proceeds with an empty
                        // business name and timestamp.
                        val meta = runCatching { reportGenerator.loadMeta() }.getOrElse {
                            ReportMeta(businessName = "", generatedAt = "")
                        }
                        val title = "Análisis ABC (${current.base.label})"
                        val period = "${current.dateFrom} a ${current.dateTo}"
                        // The filter line shows the category name when it is in the loaded list,
                        // and the raw id otherwise. With no category it is empty.
                        val filters = buildList {
                            current.categoryId?.let { id ->
                                add("Categoría: ${current.categories.firstOrNull { it.id == id }?.name ?: id}")
                            }
                        }
                        val kpis = listOf(
                            Kpi(label = "Clase A", value = result.countA.toString()),
                            Kpi(label = "Clase B", value = result.countB.toString()),
                            Kpi(label = "Clase C", value = result.countC.toString()),
                            Kpi(
                                label = "% que aporta A",
                                value = "${CurrencyFormatter.formatDecimal(result.classAContributionPct, 1)}%",
                            ),
                        )
                        // Cell order here must match COLUMNS: name, SKU, category, revenue,
                        // profit, individual %, cumulative %, class.
                        val rows: List<List<ReportCell>> = result.rows.map { row ->
                            listOf(
                                ReportCell.Factory.text(row.productName),
                                ReportCell.Factory.text(row.sku),
                                ReportCell.Factory.text(row.categoryName ?: "—"),
                                ReportCell.Factory.moneyCents(row.revenueCents),
                                ReportCell.Factory.moneyCents(row.profitCents),
                                ReportCell.Factory.percent(row.individualPct),
                                ReportCell.Factory.percent(row.cumulativePct),
                                ReportCell.Factory.text(row.abcClass.name),
                            )
                        }
                        // The chart uses the first 15 rows in the order the source returned them.
                        // Bars use contributionCents, and the line uses the cumulative percentage.
                        val paretoRows = result.rows.take(15)
                        val chart: Chart.Pareto? = if (paretoRows.isNotEmpty()) Chart.Pareto(
                            title = "Pareto (${current.base.label})",
                            labels = paretoRows.map { it.productName },
                            values = paretoRows.map { it.contributionCents.toDouble() },
                            cumulativePercent = paretoRows.map { it.cumulativePct },
                        ) else null
                        val document = ReportDocument(
                            title = title,
                            period = period,
                            filters = filters,
                            kpis = kpis,
                            columns = COLUMNS,
                            rows = rows,
                            chart = chart,
                            meta = meta,
                        )
                        val ext = when (format) {
                            ExportFormat.PDF -> "pdf"
                            ExportFormat.XLSX -> "xlsx"
                            ExportFormat.CSV -> "csv"
                        }
                        // For example, base REVENUE and CSV give "abc_revenue_<from>_<to>.csv",
                        // with the dates exactly as typed.
                        val fileName = "abc_${current.base.name.lowercase()}_${current.dateFrom}_${current.dateTo}.$ext"
                        effects.trySend(Effect.Export(format, document, fileName))
                    }
                }
            }

            is Intent.ClearFilters -> {
                // Resets only the filter fields. Categories, result, error and message are kept,
                // and a fresh analysis runs for the current month.
                val (from, to) = defaultDateRange()
                mutableState.value = mutableState.value.copy(
                    dateFrom = from,
                    dateTo = to,
                    base = AbcMetric.REVENUE,
                    categoryId = null,
                )
                runAnalysis()
            }

            is Intent.DismissError -> {
                mutableState.value = mutableState.value.copy(error = null)
            }

            is Intent.DismissMessage -> {
                mutableState.value = mutableState.value.copy(message = null)
            }
        }
    }

    /**
     * Filters are read once here, so a later intent can't change the parameters of this load.
     * isLoading is set before launching so the UI can show progress at once.
     */
    private fun runAnalysis() {
        val current = mutableState.value
        if (!isDateRangeValid()) return
        mutableState.value = mutableState.value.copy(isLoading = true)
        // Incremented on the calling thread before launch, so the order of generations follows the
        // order of calls.
        val generation = ++analysisGeneration
        scope.launch {
            runCatching {
                analysisRepository.loadAbcReport(
                    startDate = current.dateFrom,
                    endDate = current.dateTo,
                    categoryId = current.categoryId,
                    metric = current.base,
                    thresholds = AbcThresholds(),
                )
            }.onSuccess { result ->
                if (generation != analysisGeneration) return@onSuccess
                mutableState.value = mutableState.value.copy(isLoading = false, result = result)
            }.onFailure { error ->
                if (generation != analysisGeneration) return@onFailure
                // A failed newest load clears isLoading and stores the exception message, leaving
                // the previous result in place.
                mutableState.value = mutableState.value.copy(isLoading = false, error = error.message)
            }
        }
    }

    /**
     * Reads the latest state, so Export and runAnalysis both check the dates as currently stored.
     */
    private fun isDateRangeValid(): Boolean {
        val current = mutableState.value
        return DateRanges.areValidDates(current.dateFrom, current.dateTo)
    }

    /**
     * Runs from the first day of the current month to today in the device time zone. For example,
     * on the 15th, from and to are the 1st and the 15th, both as ISO strings.
     */
    private fun defaultDateRange(): Pair<String, String> {
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        return LocalDate(today.year, today.monthNumber, 1).toString() to today.toString()
    }

    /**
     * Weights set relative column widths. Product gets 2.0, so it is about twice as wide as a 1.0
     * column.
     */
    private companion object {
        val COLUMNS = listOf(
            ReportColumn("Producto", ColumnType.TEXT, 2.0f),
            ReportColumn("SKU", ColumnType.TEXT, 1.0f),
            ReportColumn("Categoría", ColumnType.TEXT, 1.0f),
            ReportColumn("Ingreso", ColumnType.MONEY_CENTS, 1.0f),
            ReportColumn("Utilidad", ColumnType.MONEY_CENTS, 1.0f),
            ReportColumn("% indiv.", ColumnType.PERCENT, 0.9f),
            ReportColumn("% acum.", ColumnType.PERCENT, 0.9f),
            ReportColumn("Clase", ColumnType.TEXT, 0.7f),
        )
    }
}
