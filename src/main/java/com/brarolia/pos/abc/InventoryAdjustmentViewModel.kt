/*
 * Holds the state and actions for a screen that lists inventory adjustments for a date range and
 * exports them. The view model keeps one AdjustmentsUiState in a StateFlow; setter methods replace
 * it with modified copies, and a separate load call must run before new filters show up in the
 * list. Loading reads the users list, then a summary and up to 500 rows, into that state. Export
 * reads up to 100,000 rows from a snapshot of the state, builds a ReportDocument and sends it
 * through a one-shot effect channel for the UI to save.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.reports.AdjustmentRow
import com.brarolia.pos.reports.AdjustmentSummary
import com.brarolia.pos.reports.FilterOption
import com.brarolia.pos.reports.WholesaleReportSource as InventoryRepository

// ---------------------------------------------------------------------------
// Ajustes de inventario
// ---------------------------------------------------------------------------

/**
 * Estado UI del listado de ajustes de inventario.
 */
data class AdjustmentsUiState(
    val error: String? = null,
    val message: String? = null,
    val periodStart: String = DateRanges.today().let { kotlinx.datetime.LocalDate(it.year, it.monthNumber, 1).toString() },
    val periodEnd: String = DateRanges.today().toString(),
    /** Also list manual stock entries, not only IN/OUT adjustments. */
    val includeDetails: Boolean = false,
    /** The user filter (null = everyone). */
    val folio: String? = null,
    /** The direction filter, "IN" or "OUT" (null = both). */
    val sku: String? = null,
    val productNameFilter: String = "",
    /** The users who made adjustments, for the user filter. */
    val categories: List<FilterOption> = emptyList(),
    val inventoryValue: AdjustmentSummary = AdjustmentSummary.EMPTY,
    val rows: List<AdjustmentRow> = emptyList(),
) {
    // True when the last successful load returned at least one row.
    val hasData: Boolean get() = rows.isNotEmpty()
}

/** One-shot UI effects for adjustments list. */
sealed interface AdjustmentsEffect {
    /**
     * Carries a finished document plus a file name; the UI does the actual writing.
     */
    data class ExportReady(
        val format: ExportFormat,
        val document: ReportDocument,
        val suggestedFileName: String,
    ) : AdjustmentsEffect
}

/**
 * Listado de ajustes de inventario con filtros y exportación.
 */
class InventoryAdjustmentViewModel(
    internal val inventoryRepository: InventoryRepository,
    internal val metaProvider: ReportMetaProvider,
) {

    /**
     * The only copy of screen state; every update replaces the whole value through copy, so
     * collectors see each change as a new immutable object.
     */
    internal val mutableState = MutableStateFlow(AdjustmentsUiState())
    internal val effectChannel = Channel<AdjustmentsEffect>(Channel.BUFFERED)

    /**
     * The scope argument is not used; the same read-only view is returned on every call.
     */
    fun observeState(scope: CoroutineScope): StateFlow<AdjustmentsUiState> = mutableState.asStateFlow()

    /**
     * receiveAsFlow hands each effect to one collector only, so a second collector would split the
     * effects with the first.
     */
    fun observeEffects(scope: CoroutineScope): Flow<AdjustmentsEffect> = effectChannel.receiveAsFlow()

    /**
     * Each call builds a fresh loader that reads the state as it is at that moment.
     */
    suspend fun load() { LoadAdjustmentsLambda(this).invoke() }
    fun updatePeriodStart(value: String) { mutableState.value = mutableState.value.copy(periodStart = value) }
    fun updatePeriodEnd(value: String) { mutableState.value = mutableState.value.copy(periodEnd = value) }
    fun updateProductNameFilter(value: String) { mutableState.value = mutableState.value.copy(productNameFilter = value) }
    fun updateIncludeDetails(value: Boolean) { mutableState.value = mutableState.value.copy(includeDetails = value) }
    /**
     * Only the product name and manual-entry flag are reset; the user and direction filters keep
     * their values.
     */
    fun clearFilters() { mutableState.value = mutableState.value.copy(productNameFilter = "", includeDetails = false) }
    fun updateUser(value: String?) { mutableState.value = mutableState.value.copy(folio = value) }
    fun updateDirection(value: String?) { mutableState.value = mutableState.value.copy(sku = value) }
    fun dismissMessages() { mutableState.value = mutableState.value.copy(error = null, message = null) }

    /**
     * Builds the human-readable filter lines for the export header. Example: folio "7" with a
     * category whose id is "7" and name "Mostrador", sku "OUT" and productNameFilter "tornillo"
     * give "Usuario: Mostrador", "Solo salidas", "Producto: tornillo". With no matching category
     * the raw id is printed, as in "Usuario: 7".
     */
    internal fun buildFilters(s: AdjustmentsUiState) = buildList {
        s.folio?.let { id -> add("Usuario: ${s.categories.firstOrNull { it.id == id }?.name ?: id}") }
        s.sku?.let { add(if (it == "IN") "Solo entradas" else "Solo salidas") }
        if (s.productNameFilter.isNotBlank()) add("Producto: ${s.productNameFilter}")
        if (s.includeDetails) add("Incluye entradas manuales")
    }

    /**
     * The loss KPI shows "—" when outCostCents is null and appends " ~" when costIsMixed is set.
     */
    internal fun buildSummary(v: AdjustmentSummary) = listOf(
        Kpi("Ajustes", v.adjustmentCount.toString()),
        Kpi("Unidades entrada / salida", "${MoneyFormatter.formatCompact(v.unitsIn)} / ${MoneyFormatter.formatCompact(v.unitsOut)}"),
        Kpi("Productos", v.productsAffected.toString()),
        Kpi("Pérdida (costo)", v.outCostCents?.let { MoneyFormatter.formatCents(it) + if (v.costIsMixed) " ~" else "" } ?: "—"),
    )

    internal fun exportColumns() = listOf(
        ReportColumn("Fecha", ColumnType.DATE, 1.3f), ReportColumn("Folio", ColumnType.TEXT), ReportColumn("Producto", ColumnType.TEXT, 2f),
        ReportColumn("Dirección", ColumnType.TEXT, 0.8f), ReportColumn("Cantidad", ColumnType.NUMBER), ReportColumn("Unidad", ColumnType.TEXT, 0.8f),
        ReportColumn("Usuario", ColumnType.TEXT), ReportColumn("Motivo", ColumnType.TEXT, 1.5f), ReportColumn("Costo", ColumnType.MONEY_CENTS),
    )

    /**
     * Cells follow the order of exportColumns exactly. Any direction other than "IN" prints as
     * "Salida", and a null cost becomes a text dash instead of a money cell.
     */
    internal fun toExportRow(r: AdjustmentRow) = listOf(
        ReportCell.text(r.dateTime), ReportCell.text(r.folio), ReportCell.text(r.productName), ReportCell.text(if (r.direction == "IN") "Entrada" else "Salida"),
        ReportCell.number(r.quantity), ReportCell.text(r.unit), ReportCell.text(r.userName ?: "—"), ReportCell.text(r.reason ?: "—"),
        r.costCents?.let { ReportCell.moneyCents(it) } ?: ReportCell.text("—"),
    )
    /**
     * The state is read once here, so filter edits made while the export runs do not change its
     * result.
     */
    suspend fun export(format: ExportFormat) { ExportAdjustmentsLambda(this, mutableState.value, format, mutableState.value.periodStart, mutableState.value.periodEnd).invoke() }
}

internal class LoadAdjustmentsLambda(
    private val vm: InventoryAdjustmentViewModel,
) {
    suspend operator fun invoke() {
        // If the users fail to load, the previous list stays and no error is shown.
        runCatching { vm.inventoryRepository.loadWholesaleCategories() }
            .onSuccess { categories ->
                vm.mutableState.value = vm.mutableState.value.copy(categories = categories)
            }
        // Half-typed dates keep the last result.
        val s = vm.mutableState.value
        // Returns before any query, leaving the previous rows and summary in place.
        if (!DateRanges.areValidDates(s.periodStart, s.periodEnd)) return
        val (from, to) = DateRanges.toIsoRange(s.periodStart, s.periodEnd)
        // A blank search box is sent as null.
        val search = s.productNameFilter.takeIf { it.isNotBlank() }
        // Both queries share one runCatching, so if either throws, neither the summary nor the
        // rows are updated and only the error message is set.
        runCatching {
            vm.inventoryRepository.loadWholesaleReport(from, to, s.includeDetails, s.folio, s.sku, search) to
                vm.inventoryRepository.storeWholesaleSnapshot(from, to, s.includeDetails, s.folio, s.sku, search, 500L, 0L)
        }.onSuccess { (summary, rows) -> vm.mutableState.value = vm.mutableState.value.copy(inventoryValue = summary, rows = rows) }
            .onFailure { vm.mutableState.value = vm.mutableState.value.copy(error = it.message) }
    }
}

internal class ExportAdjustmentsLambda(
    private val vm: InventoryAdjustmentViewModel,
    private val state: AdjustmentsUiState,
    private val format: ExportFormat,
    private val start: String,
    private val end: String,
) {
    suspend operator fun invoke() {
        val productNameQuery = state.productNameFilter.takeIf { it.isNotBlank() }
        // Uses the captured state, not the live one, so the exported rows match the filters that
        // were active when export was requested.
        val rows = runCatching {
            val (from, to) = DateRanges.toIsoRange(start, end)
            vm.inventoryRepository.storeWholesaleSnapshot(
                from, to, includeManualEntries = state.includeDetails,
                userId = state.folio, direction = state.sku, search = productNameQuery,
                limit = 100_000L, offset = 0L,
            )
        }.getOrElse {
            // Leaves the listed rows unchanged and ends the export without sending an effect.
            vm.mutableState.value = vm.mutableState.value.copy(error = it.message)
            return
        }
        // An empty result produces an informational message instead of an empty file.
        if (rows.isEmpty()) {
            vm.mutableState.value = vm.mutableState.value.copy(message = "No hay datos para exportar")
            return
        }
        // A failing metadata lookup does not stop the export; a ReportMeta with blank fields is
        // used instead.
        val meta = runCatching { vm.metaProvider.loadMeta() }
            .getOrElse { ReportMeta(businessName = "", generatedAt = "") }
        val period = "${state.periodStart} a ${state.periodEnd}"
        val filters = vm.buildFilters(state)
        // The KPIs come from the summary stored by the last load, not from the rows just exported.
        val summary = vm.buildSummary(state.inventoryValue)
        val columns = vm.exportColumns()
        val dataRows = rows.map { vm.toExportRow(it) }
        val doc = ReportDocument(
            title = "Ajustes de inventario", period = period, filters = filters,
            kpis = summary, columns = columns, rows = dataRows, meta = meta,
        )
        // The when covers PDF, XLSX and CSV; if ExportFormat gains a value, this expression no
        // longer compiles until it is handled.
        val ext = when (format) { ExportFormat.PDF -> "pdf"; ExportFormat.XLSX -> "xlsx"; ExportFormat.CSV -> "csv" }
        // trySend does not suspend; with a buffered channel the effect waits until the UI collects
        // it. Example name: period start S and end E as PDF give "ajustes_inventario_S_E.pdf".
        vm.effectChannel.trySend(AdjustmentsEffect.ExportReady(format, doc, "ajustes_inventario_${state.periodStart}_${state.periodEnd}.$ext"))
    }
}
