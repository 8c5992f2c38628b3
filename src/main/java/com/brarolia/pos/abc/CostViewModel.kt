package com.brarolia.pos.abc

import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.report.ReportMetaProvider
import com.brarolia.pos.feature.earnings.data.IncomeStatementRepository
import com.brarolia.pos.feature.earnings.data.ProfitEntry
import kotlin.comparisons.compareValues

class CostViewModel(
    private val repository: IncomeStatementRepository,
    private val metaProvider: ReportMetaProvider,
) {
    private suspend fun exportReport(uiState: CostUiState, rows: List<List<ReportCell>>, format: ExportFormat) {
        // Falls back to empty metadata when it can't be loaded
        val meta = runCatching { metaProvider.loadMeta() }.getOrElse { ReportMeta(storeName = "", generatedBy = "") }
        val report = ReportDocument(
            title = "Ganancias · ${uiState.section.label}",
            periodLabel = uiState.startDate + " a " + uiState.endDate,
            filters = buildFilters(uiState),
            kpis = buildKpis(uiState.kpis),
            columns = buildColumns(uiState.section),
            rows = rows,
            chart = buildChart(uiState.section, uiState),
            meta = meta,
        )
        // Exhaustive over ExportFormat, so adding a format fails to compile until it gets an
        // extension here.
        val extension = when (format) {
            ExportFormat.PDF -> "pdf"
            ExportFormat.XLSX -> "xlsx"
            ExportFormat.CSV -> "csv"
        }
        // trySend returns at once instead of suspending.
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
        loader: suspend () -> List<T>,
        reduce: (CostUiState, List<T>) -> CostUiState,
    ) {
        // isLoading is cleared on both success and failure, so a failed load never leaves the
        // screen stuck loading. The reducer gets the state as it is once the rows arrive.
        runCatching { loader() }
            .onSuccess { rows -> state.value = reduce(state.value, rows).copy(isLoading = false) }
            .onFailure { error -> state.value = state.value.copy(isLoading = false, errorMessage = error.message) }
    }

    private suspend fun loadStoreName() {
        // On failure the state is left unchanged and storeName keeps its previous value.
        runCatching { repository.loadStoreName() }
            .onSuccess { name -> state.value = state.value.copy(storeName = name) }
    }

    // Sorts by profit, highest first
    private class ByAmountDescending : Comparator<ProfitEntry> {
        /**
         * Arguments are swapped (b before a) so larger profitCents sort first, e.g. 500 comes
         * before 200.
         */
        override fun compare(a: ProfitEntry, b: ProfitEntry) = compareValues(b.profitCents, a.profitCents)
    }
}
