package com.brarolia.pos.abc

import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import com.brarolia.pos.feature.inventory.data.InventoryRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow

// ---------------------------------------------------------------------------
// Ajustes de inventario
// ---------------------------------------------------------------------------

/**
 * Estado UI del listado de ajustes de inventario.
 */
data class AdjustmentsUiState(
    val error: String? = null,
    val message: String? = null,
    val periodStart: String = "",
    val periodEnd: String = "",
    val includeDetails: Boolean = false,
    val folio: String? = null,
    val sku: String? = null,
    val productNameFilter: String = "",
    val categories: List<String> = emptyList(),
    val inventoryValue: InventoryValue = InventoryValue.EMPTY,
    val appliedFilters: ReportFilters = ReportFilters(),
) {
    val hasData: Boolean get() = inventoryValue.totalRows > 0
}

/** One-shot UI effects for adjustments list. */
sealed interface AdjustmentsEffect {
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

    internal val mutableState = MutableStateFlow(AdjustmentsUiState())
    /**
     * A buffered channel holds effects until they are collected. Each effect reaches only one
     * collector. If the buffer is full, trySend drops the effect.
     */
    internal val effectChannel = Channel<AdjustmentsEffect>(Channel.BUFFERED)

    fun observeState(scope: CoroutineScope): StateFlow<AdjustmentsUiState> = mutableState.asStateFlow()

    fun observeEffects(scope: CoroutineScope): Flow<AdjustmentsEffect> = effectChannel.receiveAsFlow()

    suspend fun load() { LoadAdjustmentsLambda(this).invoke() }
    fun updatePeriodStart(value: String) { mutableState.value = mutableState.value.copy(periodStart = value) }
    fun updatePeriodEnd(value: String) { mutableState.value = mutableState.value.copy(periodEnd = value) }
    fun updateProductNameFilter(value: String) { mutableState.value = mutableState.value.copy(productNameFilter = value) }
    fun updateIncludeDetails(value: Boolean) { mutableState.value = mutableState.value.copy(includeDetails = value) }
    /**
     * The period, folio and sku stay as they are.
     */
    fun clearFilters() { mutableState.value = mutableState.value.copy(productNameFilter = "", includeDetails = false) }
    /**
     * Both the state and the period bounds come from one snapshot taken here, so edits made while
     * the export runs don't affect it.
     */
    suspend fun export(format: ExportFormat) { ExportAdjustmentsLambda(this, mutableState.value, format, mutableState.value.periodStart, mutableState.value.periodEnd).invoke() }
}

internal class LoadAdjustmentsLambda(
    private val vm: InventoryAdjustmentViewModel,
) {
    suspend operator fun invoke() {
        // If categories fail to load, the previous list stays and no error is shown.
        runCatching { vm.inventoryRepository.loadCategories() }
            .onSuccess { categories ->
                vm.mutableState.value = vm.mutableState.value.copy(categories = categories)
            }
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
        // A blank name filter becomes null, so blank input applies no name filter.
        val productNameQuery = state.productNameFilter.takeIf { it.isNotBlank() }
        // The export makes a single query capped at 100,000 rows from offset 0. Rows beyond that
        // cap are not exported.
        val rows = runCatching {
            vm.inventoryRepository.loadAdjustments(
                dateFrom = start, dateTo = end, includeDetails = state.includeDetails,
                folio = state.folio, sku = state.sku, productNameQuery = productNameQuery,
                limit = 100_000L, offset = 0L,
            )
        }.getOrElse {
            vm.mutableState.value = vm.mutableState.value.copy(error = it.message)
            return
        }
        // No data only sets a message. No export effect is sent.
        if (rows.isEmpty()) {
            vm.mutableState.value = vm.mutableState.value.copy(message = "No hay datos para exportar")
            return
        }
        // If metadata fails to load, the export still continues.
        val meta = runCatching { vm.metaProvider.loadMeta() }
            .getOrElse { ReportMeta(businessName = "", generatedAt = "") }
        val period = "${state.periodStart} a ${state.periodEnd}"
        val filters = vm.buildFilters(state)
        // The summary comes from the state's inventoryValue, not from the exported rows.
        val summary = vm.buildSummary(state.inventoryValue)
        val columns = vm.exportColumns()
        val dataRows = rows.map { vm.toExportRow(it) }
        val doc = ReportDocument(
            title = "Ajustes de inventario", period = period, filters = filters,
            summary = summary, columns = columns, rows = dataRows, meta = meta,
        )
        val ext = when (format) { ExportFormat.PDF -> "pdf"; ExportFormat.XLSX -> "xlsx"; ExportFormat.CSV -> "csv" }
        // The file name reuses the period strings as given. A start of "A" and an end of "B" in
        // CSV give "ajustes_inventario_A_B.csv".
        vm.effectChannel.trySend(AdjustmentsEffect.ExportReady(format, doc, "ajustes_inventario_${state.periodStart}_${state.periodEnd}.$ext"))
    }
}
