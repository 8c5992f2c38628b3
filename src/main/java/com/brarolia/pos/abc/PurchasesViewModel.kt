package com.brarolia.pos.abc

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import com.brarolia.pos.ui.reports.data.PurchasesAbcQueries
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

class PurchasesViewModel(
    private val api: ApiClient,
    private val metaProvider: ReportMetaProvider,
) : ViewModel() {
    /**
     * Queries share the view model's ApiClient, so both use one backend connection.
     */
    private val queries = PurchasesAbcQueries(api)
    private val mutableState = MutableStateFlow(PurchasesState())
    val state: StateFlow<PurchasesState> = mutableState.asStateFlow()
    /**
     * Buffered so that trySend hands off an export without suspending. receiveAsFlow gives each
     * event to only one collector.
     */
    private val effectChannel = Channel<PurchasesEvent>(Channel.BUFFERED)
    val effects = effectChannel.receiveAsFlow()

    // Fetches a list, folds it into the state and clears the loading flag; failures keep the state and record the message.
    private fun <T> refresh(
        fetch: suspend () -> List<T>,
        reduce: (PurchasesState, List<T>) -> PurchasesState,
    ) {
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

    private fun loadSuppliersAndCategories() {
        viewModelScope.launch {
            // Failures are ignored and the previous list is kept. The categories query still runs
            // after a suppliers failure.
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

    private fun exportPurchases(
        summary: PurchasesState,
        rows: List<List<ReportCell>>,
        format: ExportFormat,
    ) {
        viewModelScope.launch {
            // If loading meta fails, the export still happens, with blank metadata instead of
            // being aborted.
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
                tableHeaders = columnsFor(summary.kind),
                tableRows = rows,
                chart = chartFor(summary.kind, summary),
                meta = meta,
            )
            val ext = when (format) {
                ExportFormat.PDF -> "pdf"
                ExportFormat.XLSX -> "xlsx"
                ExportFormat.CSV -> "csv"
            }
            // Produces a name like compras_<slug>_<dateFrom>_<dateTo>.pdf. If the buffer is full,
            // trySend fails and this export is dropped.
            effectChannel.trySend(
                PurchasesEvent.Export(
                    format,
                    doc,
                    "compras_${fileSlug(summary.kind)}_${summary.dateFrom}_${summary.dateTo}.$ext",
                ),
            )
        }
    }
}
