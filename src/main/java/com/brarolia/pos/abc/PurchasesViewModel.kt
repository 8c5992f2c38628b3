/*
 * Runs the purchase reports screen. onAction updates the tab and filters in one PurchasesState and
 * calls load. load checks the dates, then fetches the KPIs in one coroutine and the selected tab's
 * rows in another through refresh. Each tab keeps its own row list, and each load replaces only
 * the selected one. Export turns the selected tab's rows into cells and pairs them with columns,
 * filter labels, KPIs and an optional chart, all built from the same state. The finished document
 * goes out as a one-shot event through a buffered channel.
 */
package com.brarolia.pos.abc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.reports.FilterOption
import com.brarolia.pos.reports.PurchaseReportFilters
import com.brarolia.pos.reports.PurchaseReportSource as ApiClient
import com.brarolia.pos.shared.api.dto.InventoryTurnoverRowDto
import com.brarolia.pos.shared.api.dto.PurchaseKpisDto
import com.brarolia.pos.shared.api.dto.PurchaseSummaryRowDto
import com.brarolia.pos.shared.api.dto.PurchaseVsSalesRowDto
import com.brarolia.pos.shared.api.dto.ShortageRowDto

/** The purchase report tabs. */
enum class PurchasesKind(val label: String) { SUMMARY("Resumen de compras"), VS_SALES("Compras vs ventas"), TURNOVER("Rotación"), SHORTAGES("Faltantes") }

/**
 * Dates default to the first day of the current month through today, both as ISO strings. A null
 * supplierId or categoryId means no filter, and the option lists only turn those ids into names.
 */
data class PurchasesState(
    val kind: PurchasesKind = PurchasesKind.SUMMARY,
    val dateFrom: String = DateRanges.today().let { kotlinx.datetime.LocalDate(it.year, it.monthNumber, 1).toString() },
    val dateTo: String = DateRanges.today().toString(),
    val supplierId: String? = null,
    val categoryId: String? = null,
    val suppliers: List<FilterOption> = emptyList(),
    val categories: List<FilterOption> = emptyList(),
    val kpis: PurchaseKpisDto? = null,
    val summaryRows: List<PurchaseSummaryRowDto> = emptyList(),
    val vsSalesRows: List<PurchaseVsSalesRowDto> = emptyList(),
    val turnoverRows: List<InventoryTurnoverRowDto> = emptyList(),
    val shortageRows: List<ShortageRowDto> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)

sealed interface PurchasesEvent {
    data class Export(val format: ExportFormat, val doc: ReportDocument, val fileName: String) : PurchasesEvent
}

class PurchasesViewModel(
    private val api: ApiClient,
    private val metaProvider: ReportMetaProvider,
) : ViewModel() {
    /**
     * queries is the same source object as api, and all loading goes through it.
     */
    private val queries = api
    private val mutableState = MutableStateFlow(PurchasesState())
    val state: StateFlow<PurchasesState> = mutableState.asStateFlow()
    private val effectChannel = Channel<PurchasesEvent>(Channel.BUFFERED)
    val effects = effectChannel.receiveAsFlow()

    // Fetches a list, folds it into the state and clears the loading flag; failures keep the state and record the message.
    private fun <T> refresh(
        fetch: suspend () -> List<T>,
        reduce: (PurchasesState, List<T>) -> PurchasesState,
    ) {
        // reduce is applied to the state read after the fetch returns, not to a snapshot from
        // before it. Filter changes made while the request was running are therefore kept.
        viewModelScope.launch {
            val result = runCatching { fetch() }
            result.onSuccess { list ->
                mutableState.value = reduce(mutableState.value, list).copy(isLoading = false)
            }
            result.onFailure { t ->
                mutableState.value = mutableState.value.copy(isLoading = false, error = t.message)
            }
        }
    }

    /**
     * The two lookups run in sequence and are caught separately, so a failed supplier list does
     * not stop the categories. A failure leaves that list as it was and sets no error.
     */
    private fun loadSuppliersAndCategories() {
        viewModelScope.launch {
            val suppliersResult = runCatching { queries.listSuppliers() }
            suppliersResult.onSuccess { suppliers ->
                mutableState.value = mutableState.value.copy(suppliers = suppliers)
            }
            val categoriesResult = runCatching { queries.listCategories() }
            categoriesResult.onSuccess { categories ->
                mutableState.value = mutableState.value.copy(categories = categories)
            }
        }
    }

    /**
     * Takes the rows already built by rowsOf together with the state they came from. Cells,
     * columns, filter labels and chart therefore all describe the same snapshot.
     */
    private fun exportPurchases(
        summary: PurchasesState,
        rows: List<List<ReportCell>>,
        format: ExportFormat,
    ) {
        viewModelScope.launch {
            // Any failure loading metadata yields an empty ReportMeta, so the export still goes
            // ahead.
            val meta = try {
                metaProvider.loadMeta()
            } catch (_: Throwable) {
                ReportMeta("", null, "", null)
            }
            val doc = ReportDocument(
                title = "Compras · ${summary.kind.label}",
                period = "${summary.dateFrom} a ${summary.dateTo}",
                filters = filtersOf(summary),
                kpis = kpiCells(summary.kpis),
                columns = columnsFor(summary.kind),
                rows = rows,
                chart = chartFor(summary.kind, summary),
                meta = meta,
            )
            val ext = when (format) {
                ExportFormat.PDF -> "pdf"
                ExportFormat.XLSX -> "xlsx"
                ExportFormat.CSV -> "csv"
            }
            // The name combines the lowercased tab name with both dates, for example
            // compras_vs_sales_<from>_<to>.xlsx for VS_SALES.
            effectChannel.trySend(
                PurchasesEvent.Export(
                    format,
                    doc,
                    "compras_${fileSlug(summary.kind)}_${summary.dateFrom}_${summary.dateTo}.$ext",
                ),
            )
        }
    }

    sealed interface Action {
        data object Start : Action
        data class SelectKind(val kind: PurchasesKind) : Action
        data class SetDateFrom(val value: String) : Action
        data class SetDateTo(val value: String) : Action
        data class SetSupplier(val id: String?) : Action
        data class SetCategory(val id: String?) : Action
        data object ClearFilters : Action
        data class Export(val format: ExportFormat) : Action
        data object DismissError : Action
        data object DismissMessage : Action
    }

    fun onAction(action: Action) {
        // s is read once, so every branch copies the state as it was when the action arrived. Each
        // filter or tab change stores the new value first and then calls load, which reads it back
        // from state.
        val s = mutableState.value
        when (action) {
            Action.Start -> { loadSuppliersAndCategories(); load() }
            is Action.SelectKind -> { mutableState.value = s.copy(kind = action.kind); load() }
            is Action.SetDateFrom -> { mutableState.value = s.copy(dateFrom = action.value); load() }
            is Action.SetDateTo -> { mutableState.value = s.copy(dateTo = action.value); load() }
            is Action.SetSupplier -> { mutableState.value = s.copy(supplierId = action.id); load() }
            is Action.SetCategory -> { mutableState.value = s.copy(categoryId = action.id); load() }
            // Rebuilds the default state. This resets the dates to month-to-date and clears both
            // filters, all rows, the KPIs and any messages. Only the tab and the loaded option
            // lists are kept.
            Action.ClearFilters -> { mutableState.value = PurchasesState(kind = s.kind, suppliers = s.suppliers, categories = s.categories); load() }
            Action.DismissError -> mutableState.value = s.copy(error = null)
            Action.DismissMessage -> mutableState.value = s.copy(message = null)
            is Action.Export -> rowsOf(s).let { if (it.isEmpty()) mutableState.value = s.copy(message = "No hay datos para exportar") else exportPurchases(s, it, action.format) }
        }
    }

    /** Loads the KPIs and the rows of the selected tab; half-typed dates keep the last result. */
    private fun load() {
        val s = mutableState.value
        // This check runs before isLoading is set, so an invalid date starts no request and shows
        // no loading.
        if (!DateRanges.areValidDates(s.dateFrom, s.dateTo)) return
        val f = PurchaseReportFilters(s.dateFrom, s.dateTo, s.supplierId, s.categoryId)
        // Only refresh clears this flag, so the KPI request below never affects it.
        mutableState.value = s.copy(isLoading = true)
        // KPIs load in their own coroutine, alongside the tab rows. A failure is ignored and the
        // previous KPIs stay.
        viewModelScope.launch { runCatching { queries.getKpis(f) }.onSuccess { mutableState.value = mutableState.value.copy(kpis = it) } }
        // Only the selected tab's list is fetched again. The other tabs keep rows from earlier
        // filters until they are selected.
        when (s.kind) {
            PurchasesKind.SUMMARY -> refresh({ queries.listPurchases(f, 50, 0) }) { st, l -> st.copy(summaryRows = l) }
            PurchasesKind.VS_SALES -> refresh({ queries.countPurchases(f) }) { st, l -> st.copy(vsSalesRows = l) }
            PurchasesKind.TURNOVER -> refresh({ queries.sumCostCents(f) }) { st, l -> st.copy(turnoverRows = l) }
            PurchasesKind.SHORTAGES -> refresh({ queries.groupByCategory(f) }) { st, l -> st.copy(shortageRows = l) }
        }
    }

    /**
     * Cell order in each tab must match columnsFor. Null texts show as a dash, and nullable day
     * counts are formatted compactly as text to match their TEXT columns.
     */
    private fun rowsOf(s: PurchasesState): List<List<ReportCell>> = when (s.kind) {
        PurchasesKind.SUMMARY -> s.summaryRows.map {
            listOf(ReportCell.text(it.productName), ReportCell.text(it.supplierName ?: "—"), ReportCell.number(it.totalQuantityPurchased),
                ReportCell.moneyCents(it.totalCostCents), ReportCell.moneyCents(it.avgUnitCostCents), ReportCell.text(it.lastPurchaseDate ?: "—"))
        }
        PurchasesKind.VS_SALES -> s.vsSalesRows.map {
            listOf(ReportCell.text(it.productName), ReportCell.number(it.purchasedQuantity), ReportCell.number(it.soldQuantity),
                ReportCell.number(it.difference), ReportCell.number(it.currentStock), ReportCell.text(it.status))
        }
        PurchasesKind.TURNOVER -> s.turnoverRows.map {
            listOf(ReportCell.text(it.productName), ReportCell.number(it.avgStock), ReportCell.number(it.unitsSold),
                ReportCell.number(it.turnoverRate), ReportCell.text(it.daysOfSupply?.let(MoneyFormatter::formatCompact) ?: "—"))
        }
        PurchasesKind.SHORTAGES -> s.shortageRows.map {
            listOf(ReportCell.text(it.productName), ReportCell.number(it.currentStock), ReportCell.number(it.avgDailySales),
                ReportCell.text(it.daysUntilStockout?.let(MoneyFormatter::formatCompact) ?: "—"), ReportCell.number(it.suggestedOrderQuantity),
                ReportCell.text(it.supplierName ?: "—"))
        }
    }

    /**
     * Adds one line per active filter, named from the loaded options. If the options are not
     * loaded or lack that id, the raw id is shown. With no filters the list is empty.
     */
    private fun filtersOf(s: PurchasesState) = buildList {
        s.supplierId?.let { id -> add("Proveedor: ${s.suppliers.firstOrNull { it.id == id }?.name ?: id}") }
        s.categoryId?.let { id -> add("Categoría: ${s.categories.firstOrNull { it.id == id }?.name ?: id}") }
    }

    /**
     * No KPIs loaded gives an empty list. Otherwise it builds four tiles: total cost, units,
     * average turnover and shortage count.
     */
    private fun kpiCells(k: PurchaseKpisDto?) = k?.let {
        listOf(Kpi("Total comprado", MoneyFormatter.formatCents(it.totalCostCents)), Kpi("Unidades", MoneyFormatter.formatCompact(it.totalUnits)),
            Kpi("Rotación prom.", MoneyFormatter.formatDecimal(it.avgTurnoverRate, 1)), Kpi("Faltantes", it.shortageCount.toString()))
    }.orEmpty()

    /**
     * Pairs names with types for each tab, then weights columns by position: the first, the
     * product, gets 2f and the rest 1f. For example, SUMMARY's six columns weigh 2, 1, 1, 1, 1, 1.
     */
    private fun columnsFor(kind: PurchasesKind): List<ReportColumn> = when (kind) {
        PurchasesKind.SUMMARY -> listOf("Producto" to ColumnType.TEXT, "Proveedor" to ColumnType.TEXT, "Cantidad" to ColumnType.NUMBER,
            "Costo total" to ColumnType.MONEY_CENTS, "Costo prom." to ColumnType.MONEY_CENTS, "Última compra" to ColumnType.DATE)
        PurchasesKind.VS_SALES -> listOf("Producto" to ColumnType.TEXT, "Comprado" to ColumnType.NUMBER, "Vendido" to ColumnType.NUMBER,
            "Diferencia" to ColumnType.NUMBER, "Stock" to ColumnType.NUMBER, "Status" to ColumnType.TEXT)
        PurchasesKind.TURNOVER -> listOf("Producto" to ColumnType.TEXT, "Stock prom." to ColumnType.NUMBER, "Vendidas" to ColumnType.NUMBER,
            "Rotación" to ColumnType.NUMBER, "Días de inventario" to ColumnType.TEXT)
        PurchasesKind.SHORTAGES -> listOf("Producto" to ColumnType.TEXT, "Stock" to ColumnType.NUMBER, "Venta diaria" to ColumnType.NUMBER,
            "Días para agotarse" to ColumnType.TEXT, "Sugerido" to ColumnType.NUMBER, "Proveedor" to ColumnType.TEXT)
    }.mapIndexed { i, (name, type) -> ReportColumn(name, type, if (i == 0) 2f else 1f) }

    /** The top ten of the summary tab by cost; the other tabs have no chart. */
    private fun chartFor(kind: PurchasesKind, s: PurchasesState): Chart? =
        if (kind != PurchasesKind.SUMMARY || s.summaryRows.isEmpty()) null
        else s.summaryRows.take(10).let { top -> Chart.Bars("Compras por producto", top.map { it.productName }, top.map { it.totalCostCents.toDouble() }, true, true) }

    /**
     * Lowercased enum name used in file names, so SHORTAGES becomes shortages. Renaming a constant
     * changes its file names.
     */
    private fun fileSlug(kind: PurchasesKind) = kind.name.lowercase()
}
