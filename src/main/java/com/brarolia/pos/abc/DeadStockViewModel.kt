/*
 * Holds the state for a dead-stock report screen, which lists products with no sales for a chosen
 * number of days. The UI sends an Action to onAction. Each action replaces the single State
 * snapshot in mutableState and usually calls loadReport, which runs the query in scope and writes
 * back the result or the error. Start runs its setup only once: it registers reloads on
 * data-source changes, fetches category options and triggers the first load. Export builds a
 * ReportDocument from the current result and emits it as a one-shot Effect on a buffered channel,
 * for whoever collects effects.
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
import com.brarolia.pos.reports.DeadStockResult
import com.brarolia.pos.reports.FilterOption
import com.brarolia.pos.reports.ReportLoader
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.data.sync.ChangeWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn
import kotlin.math.roundToInt

class DeadStockViewModel(
    private val repository: ReportLoader,
    private val exporter: MetaProvider,
    private val scope: CoroutineScope,
    changes: Flow<ReportType> = emptyFlow(),
) {
    /**
     * An immutable snapshot that is replaced whole through copy. The default days of 90 is the
     * same value that ClearFilters restores.
     */
    data class State(
        val isLoading: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val days: Int = 90,
        val categoryId: String? = null,
        val categories: List<FilterOption> = emptyList(),
        val result: DeadStockResult? = null,
    )

    sealed interface Action {
        data object Start : Action
        data class SetDays(val days: Int) : Action
        data class SetCategory(val categoryId: String?) : Action
        data object ClearFilters : Action
        data class Export(val format: ExportFormat) : Action
        data object DismissError : Action
        data object DismissMessage : Action
    }

    sealed interface Effect {
        /**
         * Carries everything needed to write the file. Because it is sent as an effect rather than
         * stored in State, a collector that re-subscribes to state does not export again.
         */
        data class Export(val format: ExportFormat, val doc: ReportDocument, val fileName: String) : Effect
    }

    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()
    /**
     * The buffered channel holds effects sent before a collector attaches. receiveAsFlow gives
     * each effect to only one collector.
     */
    private val effectChannel = Channel<Effect>(Channel.BUFFERED)
    val effects: Flow<Effect> = effectChannel.receiveAsFlow()
    private val sourceLoader = ChangeWatcher(changes, scope)
    /**
     * Guards Start so the change watcher and category load are not registered again when Start
     * repeats.
     */
    private var started = false
    /**
     * Each loadReport takes the next number, and a finished query applies its result only if no
     * newer load has started. Example: SetDays(30) takes 1 and SetDays(60) takes 2; if the 30-day
     * query finishes last, 1 != 2 and its result is dropped.
     */
    private var loadGeneration = 0

    /** Opciones fijas de días sin venta. */
    val dayOptions: List<Int> = listOf(30, 60, 90, 180)

    fun onAction(action: Action) {
        when (action) {
            Action.Start -> if (!started) {
                started = true
                // Recarga el reporte cuando cambian estas fuentes de datos.
                sourceLoader.watch(arrayOf(
                    ReportType.SALES,
                    ReportType.STOCK,
                    ReportType.INVENTORY_LOTS,
                    ReportType.PURCHASES,
                    ReportType.CATALOG,
                )) { loadReport() }
                // Failures are ignored and categories stay empty; the export then shows the raw
                // categoryId instead of a name.
                scope.launch {
                    runCatching { repository.load() }
                        .onSuccess { mutableState.value = mutableState.value.copy(categories = it) }
                }
                loadReport()
            }

            is Action.SetDays -> {
                // The state must be updated before loadReport, because loadReport reads the
                // filters from mutableState.value. Days is not checked against dayOptions.
                mutableState.value = mutableState.value.copy(days = action.days)
                loadReport()
            }

            is Action.SetCategory -> {
                mutableState.value = mutableState.value.copy(categoryId = action.categoryId)
                loadReport()
            }

            Action.ClearFilters -> {
                mutableState.value = mutableState.value.copy(days = 90, categoryId = null)
                loadReport()
            }

            is Action.Export -> {
                // This snapshot is taken before launching, so the document reflects the filters
                // and result at the moment of the tap, even if a reload lands while metadata
                // loads.
                val s = mutableState.value
                val result = s.result
                // Both a report that has not loaded yet and an empty result only show a message;
                // no effect is sent.
                if (result == null || result.rows.isEmpty()) {
                    mutableState.value = mutableState.value.copy(message = "No hay datos para exportar")
                } else {
                    scope.launch {
                        // If metadata fails, empty business name and timestamp are used so the
                        // export still goes ahead.
                        val meta = runCatching { exporter.loadMeta() }
                            .getOrDefault(ReportMeta(businessName = "", generatedAt = ""))
                        // Sums over every row, not only the charted ten. For the percentage KPI,
                        // 25_000 of 200_000 total cents gives 12.5; a zero total gives 0.0 instead
                        // of dividing by zero.
                        val totalDead = result.rows.sumOf { it.immobilizedValueCents }
                        val doc = ReportDocument(
                            title = "Inventario muerto",
                            period = "Sin venta en ${s.days}+ días",
                            filters = buildList {
                                s.categoryId?.let { id ->
                                    val name = s.categories.find { it.id == id }?.name ?: id
                                    add("Categoría: $name")
                                }
                            },
                            kpis = listOf(
                                Kpi("Sin movimiento", result.rows.size.toString()),
                                Kpi("Valor inmovilizado", MoneyFormatter.formatCents(totalDead)),
                                Kpi("% del inventario", "${MoneyFormatter.formatDecimal(
                                    if (result.totalInventoryValueCents > 0)
                                        totalDead.toDouble() / result.totalInventoryValueCents * 100.0 else 0.0, 1
                                )}%"),
                                Kpi("Días prom. sin venta", averageDaysSinceSale(result).toString()),
                            ),
                            columns = columns,
                            rows = result.rows.map { row ->
                                listOf<ReportCell>(
                                    ReportCell.text(row.productName),
                                    ReportCell.text(row.sku),
                                    ReportCell.text(row.categoryName ?: "—"),
                                    ReportCell.number(row.currentStock),
                                    ReportCell.text(row.baseUnit),
                                    ReportCell.moneyCents(row.lastCostCents),
                                    ReportCell.moneyCents(row.immobilizedValueCents),
                                    ReportCell.text(row.lastSaleAt?.take(10) ?: "Nunca"),
                                    row.daysSinceLastSale?.let { ReportCell.integer(it) } ?: ReportCell.text("—"),
                                    ReportCell.text(row.lastMovementAt?.take(10) ?: "—"),
                                )
                            },
                            chart = result.rows.take(10).takeIf { it.isNotEmpty() }?.let { top ->
                                Chart.Bars(
                                    title = "Top productos por valor inmovilizado",
                                    labels = top.map { it.productName },
                                    values = top.map { it.immobilizedValueCents.toDouble() },
                                    horizontal = true,
                                )
                            },
                            meta = meta,
                        )
                        // For example, days 90 and XLSX give the file name
                        // inventario_muerto_90d.xlsx.
                        val ext = when (action.format) {
                            ExportFormat.PDF -> "pdf"
                            ExportFormat.XLSX -> "xlsx"
                            ExportFormat.CSV -> "csv"
                        }
                        // trySend does not suspend; it returns at once even if the buffer cannot
                        // take the effect.
                        effectChannel.trySend(Effect.Export(action.format, doc, "inventario_muerto_${s.days}d.$ext"))
                    }
                }
            }

            Action.DismissError -> mutableState.value = mutableState.value.copy(error = null)
            Action.DismissMessage -> mutableState.value = mutableState.value.copy(message = null)
        }
    }

    /**
     * Reads days and categoryId from the current state and marks loading. It then queries from the
     * start of the day that was days ago up to today's epoch day.
     */
    private fun loadReport() {
        val s = mutableState.value
        val generation = ++loadGeneration
        mutableState.value = s.copy(isLoading = true)
        scope.launch {
            runCatching {
                repository.query(dateDaysAgo(s.days), todayEpochDays(), s.categoryId)
            }.onSuccess {
                // Drops the result of a superseded load, so it cannot overwrite newer filters or
                // clear isLoading early.
                if (generation == loadGeneration) {
                    mutableState.value = mutableState.value.copy(isLoading = false, result = it)
                }
            }.onFailure { t ->
                if (generation == loadGeneration) {
                    // The error is shown through State.error until DismissError clears it; result
                    // keeps its previous value.
                    mutableState.value = mutableState.value.copy(isLoading = false, error = t.message)
                }
            }
        }
    }

    /** Fecha local de hace [days] días. */
    private fun dateDaysAgo(days: Int): String {
        val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
        // Works in epoch days, so month and year boundaries need no special handling: today 19_800
        // with days 90 gives day 19_710.
        val ago = LocalDate.fromEpochDays(today.toEpochDays() - days)
        // Passes that day's ISO date string (yyyy-MM-dd) to DateRanges.startOfDayIso.
        return DateRanges.startOfDayIso(ago.toString())
    }

    private fun todayEpochDays(): Long =
        Clock.System.todayIn(TimeZone.currentSystemDefault()).toEpochDays()

    private fun averageDaysSinceSale(result: DeadStockResult): Int {
        val days = result.rows.mapNotNull { it.daysSinceLastSale }
        // Rows with no recorded last sale are left out. For [30, 45, 100], 175 / 3 = 58.33 rounds
        // to 58; if no row has a value, the result is 0.
        return if (days.isEmpty()) 0 else (days.sum().toDouble() / days.size).roundToInt()
    }

    private companion object {
        /**
         * The order must match the ten cells built per row in Export. Weights set relative column
         * widths, so the product name gets twice the base width.
         */
        val columns = listOf(
            ReportColumn("Producto", ColumnType.TEXT, weight = 2f),
            ReportColumn("SKU", ColumnType.TEXT, weight = 1f),
            ReportColumn("Categoría", ColumnType.TEXT, weight = 1f),
            ReportColumn("Stock", ColumnType.NUMBER, weight = 1f),
            ReportColumn("Unidad", ColumnType.TEXT, weight = 0.8f),
            ReportColumn("Último costo", ColumnType.MONEY_CENTS, weight = 1f),
            ReportColumn("Valor inmovilizado", ColumnType.MONEY_CENTS, weight = 1.2f),
            ReportColumn("Última venta", ColumnType.TEXT, weight = 1.1f),
            ReportColumn("Días sin venta", ColumnType.NUMBER, weight = 1f),
            ReportColumn("Últ. movimiento", ColumnType.TEXT, weight = 1.1f),
        )
    }
}
