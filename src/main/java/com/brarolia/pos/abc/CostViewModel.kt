/*
 * Runs a profit report screen. It keeps the date range, product filter, estimated-cost flag and
 * selected tab in one StateFlow, reloads the data for every tab whenever a filter changes, and
 * turns the current tab into a ReportDocument for export. Events enter through onEvent, which
 * updates the state and usually calls reload. Each reload launches one coroutine that fetches the
 * summary, then the costing start date, then each section in turn. A generation counter drops
 * results from any reload that a newer one has replaced. Exports are built from the state captured
 * when the event arrived and are posted as one-off requests on the effects flow.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import kotlin.comparisons.compareValues
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.reports.AllocationDetailRow
import com.brarolia.pos.reports.GroupProfitRow
import com.brarolia.pos.reports.LotProfitRow
import com.brarolia.pos.reports.ProductProfitRow
import com.brarolia.pos.reports.ProductProfitRow as ProfitEntry
import com.brarolia.pos.reports.ProfitReportFilters
import com.brarolia.pos.reports.ProfitReportSource as IncomeStatementRepository
import com.brarolia.pos.reports.ProfitSummary
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.LocalDate

/**
 * All loading and exporting runs in the given scope, so the view model never outlives whatever
 * cancels that scope.
 */
class CostViewModel(
    private val repository: IncomeStatementRepository,
    private val metaProvider: ReportMetaProvider,
    private val scope: CoroutineScope,
) {
    /** The report's tabs; [exportFormat] is the format offered first when exporting the tab. */
    enum class ProfitSection(val label: String, val exportFormat: ExportFormat = ExportFormat.XLSX) {
        SUMMARY("Resumen", ExportFormat.PDF), BY_PRODUCT("Por producto"), BY_CATEGORY("Por categoría"),
        BY_SUPPLIER("Por proveedor"), BY_LOT("Por lote"), DETAIL("Detalle"),
    }

    /**
     * The default range runs from the first day of the current month through today, both as ISO
     * date strings. ClearFilters returns to this range by rebuilding the state from these
     * defaults.
     */
    data class CostUiState(
        val startDate: String = DateRanges.today().let { LocalDate(it.year, it.monthNumber, 1).toString() },
        val endDate: String = DateRanges.today().toString(),
        val productQuery: String = "",
        val excludeEstimated: Boolean = false,
        val section: ProfitSection = ProfitSection.SUMMARY,
        val summary: ProfitSummary? = null,
        val products: List<ProductProfitRow> = emptyList(),
        val byCategory: List<GroupProfitRow> = emptyList(),
        val bySupplier: List<GroupProfitRow> = emptyList(),
        val lots: List<LotProfitRow> = emptyList(),
        val details: List<AllocationDetailRow> = emptyList(),
        val costingStartDate: String? = null,
        val storeName: String = "",
        val isLoading: Boolean = false,
        val message: String? = null,
        val error: String? = null,
    ) {
        // This is the same object as summary under another name, so the export KPIs and the
        // summary tab always agree.
        val kpis: ProfitSummary? get() = summary
    }

    /**
     * Filter events change the state and trigger a reload. The others only change the state, clear
     * a shown message or error, or start an export.
     */
    sealed interface CostEvent {
        data object Load : CostEvent
        data object MessageShown : CostEvent
        data object ErrorShown : CostEvent
        data object ClearFilters : CostEvent
        data class UpdateStartDate(val value: String) : CostEvent
        data class UpdateEndDate(val value: String) : CostEvent
        data class UpdateProductFilter(val value: String) : CostEvent
        data class ToggleExcludeEstimated(val value: Boolean) : CostEvent
        data class SelectSection(val section: ProfitSection) : CostEvent
        data class Export(val format: ExportFormat) : CostEvent
    }

    sealed interface UiEvent {
        /**
         * The request carries a fully built report and a file name, so whoever collects effects
         * only has to write the file in the requested format.
         */
        data class ExportRequest(val format: ExportFormat, val report: ReportDocument, val suggestedName: String) : UiEvent
    }

    private val state = MutableStateFlow(CostUiState())
    val uiState: StateFlow<CostUiState> = state.asStateFlow()
    /**
     * The channel is buffered and read through receiveAsFlow. trySend in exportReport never
     * suspends, and each request reaches at most one collector.
     */
    private val exportRequests = Channel<UiEvent>(Channel.BUFFERED)
    val effects: Flow<UiEvent> = exportRequests.receiveAsFlow()
    /**
     * Each reload increments this counter. A launched load writes results only while its own
     * number is still the latest, so a slow old query cannot overwrite a newer filter's data.
     */
    private var reloadGeneration = 0

    /**
     * The state is read once here, so an Export uses exactly the rows and tab visible at that
     * moment, even if a reload finishes while the export is being built.
     */
    fun onEvent(event: CostEvent) {
        val s = state.value
        when (event) {
            // The store name is loaded in its own coroutine outside the generation check, so it is
            // applied even if the filters change meanwhile.
            CostEvent.Load -> { scope.launch { loadStoreName() }; reload() }
            CostEvent.MessageShown -> state.value = s.copy(message = null)
            CostEvent.ErrorShown -> state.value = s.copy(error = null)
            // Clearing keeps only the current tab and store name. Summary, rows and any error go
            // back to their empty defaults until the reload finishes.
            CostEvent.ClearFilters -> { state.value = CostUiState(section = s.section, storeName = s.storeName); reload() }
            is CostEvent.UpdateStartDate -> { state.value = s.copy(startDate = event.value); reload() }
            is CostEvent.UpdateEndDate -> { state.value = s.copy(endDate = event.value); reload() }
            is CostEvent.UpdateProductFilter -> { state.value = s.copy(productQuery = event.value); reload() }
            is CostEvent.ToggleExcludeEstimated -> { state.value = s.copy(excludeEstimated = event.value); reload() }
            is CostEvent.SelectSection -> state.value = s.copy(section = event.section)
            is CostEvent.Export -> scope.launch { exportReport(s, exportRows(s), event.format) }
        }
    }

    /** Loads every tab for the filters; half-typed dates keep the last result. */
    private fun reload() {
        val s = state.value
        // This returns before the counter is bumped, so a load already running for the last valid
        // dates can still apply its results.
        if (!DateRanges.areValidDates(s.startDate, s.endDate)) return
        // A blank search becomes null, so whitespace-only input is treated the same as no product
        // filter.
        val f = ProfitReportFilters(s.startDate, s.endDate, s.productQuery.ifBlank { null }, s.excludeEstimated)
        state.value = s.copy(isLoading = true)
        // This generation number is captured here and checked after every suspension point in the
        // launched coroutine.
        val generation = ++reloadGeneration
        scope.launch {
            // Both calls are wrapped separately, so a failure in one still lets the other's value
            // and every section load go ahead.
            val summaryResult = runCatching { repository.summarize(f) }
            val costingResult = runCatching { repository.fifoInitializedDate() }
            // This check comes after both awaits, so a superseded reload stops before writing
            // anything or starting the section queries.
            if (generation != reloadGeneration) return@launch
            // A summary error takes precedence over a costing error. If both calls succeed, any
            // earlier error stays until ErrorShown clears it.
            state.value = state.value.copy(summary = summaryResult.getOrNull(), costingStartDate = costingResult.getOrNull(),
                error = (summaryResult.exceptionOrNull() ?: costingResult.exceptionOrNull())?.message ?: state.value.error)
            // Product rows are sorted by profit, highest first. buildChart relies on this order
            // when it takes the first ten rows.
            loadSection(generation, { repository.listProductRows(f).sortedWith(ByAmountDescending()) }) { st, rows -> st.copy(products = rows) }
            loadSection(generation, { repository.listCategoryRows(f) }) { st, rows -> st.copy(byCategory = rows) }
            loadSection(generation, { repository.listSupplierRows(f) }) { st, rows -> st.copy(bySupplier = rows) }
            loadSection(generation, { repository.listLotRows(f) }) { st, rows -> st.copy(lots = rows) }
            loadSection(generation, { repository.profitBreakdown(f) }) { st, rows -> st.copy(details = rows) }
        }
    }

    /**
     * Each row's cells follow the same order as that tab's columns in buildColumns. The summary
     * tab yields three rows, or none when no summary is loaded.
     */
    private fun exportRows(s: CostUiState): List<List<ReportCell>> = when (s.section) {
        ProfitSection.SUMMARY -> s.summary?.let {
            listOf("Ingresos netos" to it.netRevenueCents, "COGS" to it.cogsCents, "Ganancia bruta" to it.grossProfitCents)
                .map { (k, v) -> listOf(ReportCell.text(k), ReportCell.moneyCents(v)) }
        }.orEmpty()
        ProfitSection.BY_PRODUCT -> s.products.map {
            listOf(ReportCell.text(it.productName), ReportCell.text(it.sku), ReportCell.number(it.unitsSold), ReportCell.moneyCents(it.revenueCents),
                ReportCell.moneyCents(it.costCents), ReportCell.moneyCents(it.profitCents), ReportCell.percent(it.marginPct))
        }
        // Category and supplier rows share the GroupProfitRow shape, so one mapping serves both
        // tabs, chosen by the section.
        ProfitSection.BY_CATEGORY, ProfitSection.BY_SUPPLIER -> (if (s.section == ProfitSection.BY_CATEGORY) s.byCategory else s.bySupplier).map {
            listOf(ReportCell.text(it.label), ReportCell.integer(it.productCount), ReportCell.moneyCents(it.revenueCents),
                ReportCell.moneyCents(it.costCents), ReportCell.moneyCents(it.profitCents), ReportCell.percent(it.marginPct))
        }
        ProfitSection.BY_LOT -> s.lots.map {
            // A lot with no entry date shows a dash in place of the date.
            listOf(ReportCell.text(it.productName), ReportCell.text(it.origin), ReportCell.text(it.entryDate ?: "—"), ReportCell.moneyCents(it.unitCostCents),
                ReportCell.number(it.unitsSold), ReportCell.moneyCents(it.revenueCents), ReportCell.moneyCents(it.profitCents))
        }
        ProfitSection.DETAIL -> s.details.map {
            listOf(ReportCell.text(it.consumedAt), ReportCell.text(it.productName), ReportCell.text(it.origin), ReportCell.number(it.unitsSold),
                ReportCell.moneyCents(it.unitCostCents), ReportCell.moneyCents(it.revenueCents), ReportCell.moneyCents(it.profitCents))
        }
    }

    /**
     * The list holds only the filters actually applied, so an unfiltered export lists none.
     */
    private fun buildFilters(s: CostUiState) = buildList {
        if (s.productQuery.isNotBlank()) add("Producto: ${s.productQuery}")
        if (s.excludeEstimated) add("Sin costos estimados")
    }

    /**
     * The KPI list is empty when there is no summary. Margin is formatted with one decimal place,
     * followed by a percent sign.
     */
    private fun buildKpis(summary: ProfitSummary?) = summary?.let {
        listOf(Kpi("Ingresos netos", MoneyFormatter.formatCents(it.netRevenueCents)), Kpi("COGS", MoneyFormatter.formatCents(it.cogsCents)),
            Kpi("Ganancia bruta", MoneyFormatter.formatCents(it.grossProfitCents)), Kpi("Margen", MoneyFormatter.formatDecimal(it.marginPct, 1) + "%"))
    }.orEmpty()

    private fun buildColumns(section: ProfitSection): List<ReportColumn> {
        val m = ColumnType.MONEY_CENTS
        return when (section) {
            // The numeric third argument is the column's relative width. Columns without one use
            // the ReportColumn default.
            ProfitSection.SUMMARY -> listOf(ReportColumn("Concepto", ColumnType.TEXT, 2f), ReportColumn("Monto", m))
            ProfitSection.BY_PRODUCT -> listOf(ReportColumn("Producto", ColumnType.TEXT, 2f), ReportColumn("SKU", ColumnType.TEXT), ReportColumn("Vendidas", ColumnType.NUMBER),
                ReportColumn("Ingreso", m), ReportColumn("Costo", m), ReportColumn("Ganancia", m), ReportColumn("Margen", ColumnType.PERCENT, 0.8f))
            // The first header comes from the tab label, so "Por categoría" becomes "Categoría"
            // and "Por proveedor" becomes "Proveedor".
            ProfitSection.BY_CATEGORY, ProfitSection.BY_SUPPLIER -> listOf(ReportColumn(section.label.removePrefix("Por ").replaceFirstChar { it.uppercase() }, ColumnType.TEXT, 2f),
                ReportColumn("Productos", ColumnType.NUMBER), ReportColumn("Ingreso", m), ReportColumn("Costo", m), ReportColumn("Ganancia", m), ReportColumn("Margen", ColumnType.PERCENT, 0.9f))
            ProfitSection.BY_LOT -> listOf(ReportColumn("Producto", ColumnType.TEXT, 1.6f), ReportColumn("Origen", ColumnType.TEXT, 1.4f), ReportColumn("Entrada", ColumnType.DATE),
                ReportColumn("Costo u.", m), ReportColumn("Vendidas", ColumnType.NUMBER), ReportColumn("Ingreso", m), ReportColumn("Ganancia", m))
            ProfitSection.DETAIL -> listOf(ReportColumn("Fecha", ColumnType.DATE, 1.4f), ReportColumn("Producto", ColumnType.TEXT, 1.8f), ReportColumn("Origen", ColumnType.TEXT, 1.3f),
                ReportColumn("Vendidas", ColumnType.NUMBER, 0.9f), ReportColumn("Costo u.", m), ReportColumn("Ingreso", m), ReportColumn("Ganancia", m))
        }
    }

    /** The top ten products by profit, on the product tab only. */
    private fun buildChart(section: ProfitSection, s: CostUiState): Chart? =
        if (section != ProfitSection.BY_PRODUCT || s.products.isEmpty()) null
        else s.products.take(10).let { top -> Chart.Bars("Ganancia por producto", top.map { it.productName }, top.map { it.profitCents.toDouble() }, true, true) }

    /**
     * The file slug is the enum name in lower case, for example BY_LOT gives "by_lot".
     */
    private fun fileSlug(section: ProfitSection) = section.name.lowercase()

    private suspend fun exportReport(uiState: CostUiState, rows: List<List<ReportCell>>, format: ExportFormat) {
        // Falls back to empty metadata when it can't be loaded
        val meta = runCatching { metaProvider.loadMeta() }.getOrElse { ReportMeta(businessName = "", generatedAt = "") }
        // Every part of the document comes from the same captured state, so the title, period,
        // filters and rows always describe the same tab and range.
        val report = ReportDocument(
            title = "Ganancias · ${uiState.section.label}",
            period = uiState.startDate + " a " + uiState.endDate,
            filters = buildFilters(uiState),
            kpis = buildKpis(uiState.kpis),
            columns = buildColumns(uiState.section),
            rows = rows,
            chart = buildChart(uiState.section, uiState),
            meta = meta,
        )
        // The when has no else branch, so a new ExportFormat value will not compile until it is
        // given an extension here.
        val extension = when (format) {
            ExportFormat.PDF -> "pdf"
            ExportFormat.XLSX -> "xlsx"
            ExportFormat.CSV -> "csv"
        }
        // The suggested name joins the tab slug and both dates. A CSV export of the lot tab
        // becomes "ganancias_by_lot_<start>_<end>.csv".
        exportRequests.trySend(
            UiEvent.ExportRequest(
                format = format,
                report = report,
                suggestedName = "ganancias_" + fileSlug(uiState.section) + "_" + uiState.startDate + "_" + uiState.endDate + "." + extension,
            )
        )
    }

    // Loads rows for a section and merges them into the state through the given reducer
    private suspend fun <T> loadSection(
        generation: Int,
        loader: suspend () -> List<T>,
        reduce: (CostUiState, List<T>) -> CostUiState,
    ) {
        // Each section writes only if its generation is still current. A success replaces that
        // tab's rows and clears isLoading. A failure clears isLoading and replaces the error with
        // its message.
        runCatching { loader() }
            .onSuccess { rows -> if (generation == reloadGeneration) state.value = reduce(state.value, rows).copy(isLoading = false) }
            .onFailure { error -> if (generation == reloadGeneration) state.value = state.value.copy(isLoading = false, error = error.message) }
    }

    /**
     * Failures are ignored here, so the store name keeps its previous value.
     */
    private suspend fun loadStoreName() {
        runCatching { repository.loadStoreName() }
            .onSuccess { name -> state.value = state.value.copy(storeName = name) }
    }

    // Sorts by profit, highest first
    private class ByAmountDescending : Comparator<ProfitEntry> {
        /**
         * The arguments are swapped to sort in descending order. For profits of 500 and 300,
         * compare(500, 300) calls compareValues(300, 500), which is negative, so 500 sorts first.
         */
        override fun compare(a: ProfitEntry, b: ProfitEntry) = compareValues(b.profitCents, a.profitCents)
    }
}
