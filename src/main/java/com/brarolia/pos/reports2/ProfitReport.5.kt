package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.reports.ProfitSummary
import com.brarolia.pos.abc.CostViewModel

/**
 * Length of the "yyyy-MM-dd" date part at the start of an ISO-8601 timestamp.
 */
private const val IsoDatePrefixLength = 10

private fun LazyListScope.addLotSection(state: CostViewModel.CostUiState) {
    items(state.lots.size) { index ->
        CostDetailItem(state, index)
    }
}

private fun LazyListScope.addDetailSection(state: CostViewModel.CostUiState) {
    items(state.details.size) { index ->
        val detail = state.details[index]
        ContentRow {
            // take() keeps only the date part and returns shorter strings whole, so it cannot
            // throw.
            ContentCell(detail.consumedAt.take(IsoDatePrefixLength), 1.4f)
            // The " ~" suffix marks rows whose unit cost is estimated rather than taken from a
            // lot.
            ContentCell(detail.productName + (if (detail.isEstimated) " ~" else ""), 1.8f)
            ContentCell(detail.origin, 1.3f)
            ContentCell(MoneyFormatter.formatCentsTrimmed(detail.unitsSold), 0.9f)
            ContentCell(MoneyFormatter.formatCents(detail.unitCostCents), 1f)
            ContentCell(MoneyFormatter.formatCents(detail.revenueCents), 1f)
            ContentCell(MoneyFormatter.formatCents(detail.profitCents), 1f, color = signColor(detail.profitCents))
        }
    }
}

private fun clearSearch(viewModel: CostViewModel) {
    viewModel.onEvent(CostViewModel.Event.SearchChanged(""))
}

private fun hideDialog(viewModel: CostViewModel) {
    viewModel.onEvent(CostViewModel.Event.SetDialogVisible(false))
}

private fun refresh(viewModel: CostViewModel) {
    viewModel.onEvent(CostViewModel.Event.Refresh)
}

private fun export(viewModel: CostViewModel, format: ExportFormat) {
    viewModel.onEvent(CostViewModel.Event.Export(format))
}

private fun selectTab(viewModel: CostViewModel, index: Int) {
    // The index must match the declaration order of Tab; an index outside entries throws
    // IndexOutOfBoundsException.
    viewModel.onEvent(CostViewModel.Event.SelectTab(CostViewModel.Tab.entries[index]))
}

private fun show(visible: MutableState<Boolean>) {
    visible.value = true
}

private fun hide(visible: MutableState<Boolean>) {
    visible.value = false
}

/**
 * Null means no group is selected; row clicks set it to a name and its detail rows.
 */
private fun clearSelectedGroup(selectedGroup: MutableState<Pair<String, List<ReportDetailRow>>?>) {
    selectedGroup.value = null
}

private fun LazyListScope.addReportSections(
    state: CostViewModel.CostUiState,
    showEmptyAction: Boolean,
    onEmptyAction: () -> Unit,
    summary: ProfitSummary?,
    selectedGroup: MutableState<Pair<String, List<ReportDetailRow>>?>,
) {
    // The banner is added only when at least one entry passes the filter, so an empty result adds
    // no list item.
    val unsoldBatches = filterUnsoldBatches(state.products)
    if (unsoldBatches.isNotEmpty()) {
        item { showNoCostProducts(unsoldBatches) }
    }

    // The KPI cards fall back to zero amounts when there is no summary, while the summary table
    // below shows a dash instead.
    item {
        ItemsList(
            listOf(
                ReportKpi("Ingresos netos", summary?.let { MoneyFormatter.formatCents(it.netRevenueCents) } ?: "$0.00"),
                ReportKpi("COGS", summary?.let { MoneyFormatter.formatCents(it.cogsCents) } ?: "$0.00"),
                ReportKpi("Ganancia bruta", summary?.let { MoneyFormatter.formatCents(it.grossProfitCents) } ?: "$0.00"),
                ReportKpi("Margen", summary?.let { MoneyFormatter.formatDecimal(it.marginPct, 1) + "%" } ?: "0.0%"),
            ),
        )
    }

    // Every Tab needs a branch here, so a new tab must add one.
    when (state.selectedTab) {
        CostViewModel.Tab.SUMMARY -> item {
            SummaryTable(
                listOf(
                    ReportDetailRow("Ingresos netos", summary?.let { MoneyFormatter.formatCents(it.netRevenueCents) } ?: "\u2014"),
                    ReportDetailRow("Devoluciones y anulaciones", summary?.let { formatReturns(it) } ?: "\u2014"),
                    ReportDetailRow("COGS", summary?.let { MoneyFormatter.formatCents(it.cogsCents) } ?: "\u2014"),
                    ReportDetailRow("P\u00e9rdidas por merma", summary?.shrinkageLossCents?.let { MoneyFormatter.formatCents(it) } ?: "\u2014"),
                    ReportDetailRow(
                        "Renglones con costo estimado",
                        summary?.let { MoneyFormatter.formatDecimal(it.estimatedCostLinesPct, 1) + "%" } ?: "\u2014",
                    ),
                ),
                total = ReportDetailRow("Ganancia bruta", summary?.let { MoneyFormatter.formatCents(it.grossProfitCents) } ?: "\u2014"),
                // Only shown once lot costing has a start date.
                footnote = state.costingStartDate?.let {
                    "El costeo por lotes inici\u00f3 el " + it +
                        ". Las ventas anteriores a esa fecha no tienen costo asignado y no aparecen aqu\u00ed."
                },
            )
        }

        CostViewModel.Tab.BY_PRODUCT -> {
            val products = state.products
            // The placeholder appears only while nothing is loaded yet, so a refresh keeps the
            // current rows visible instead of flashing back to loading rows.
            if (state.isLoading && products.isEmpty()) {
                item { LoadingRows() }
            } else if (products.isEmpty()) {
                item { EmptyState(showEmptyAction, onEmptyAction) }
            } else {
                items(products) { product ->
                    ProductRow(product) { selectedGroup.value = it }
                }
            }
        }

        CostViewModel.Tab.BY_CATEGORY ->
            renderRowList(state.byCategory, state.isLoading, showEmptyAction, onEmptyAction) { selectedGroup.value = it }

        CostViewModel.Tab.BY_SUPPLIER ->
            renderRowList(state.bySupplier, state.isLoading, showEmptyAction, onEmptyAction) { selectedGroup.value = it }

        CostViewModel.Tab.BY_LOT -> {
            val lots = state.lots
            // Same loading rule as the product tab.
            if (state.isLoading && lots.isEmpty()) {
                item { LoadingRows() }
            } else if (lots.isEmpty()) {
                item { EmptyState(showEmptyAction, onEmptyAction) }
            } else {
                items(lots) { lot ->
                    LotRow(lot) { selectedGroup.value = it }
                }
            }
        }

        CostViewModel.Tab.DETAIL -> {
            val details = state.details
            // Same loading rule as the product tab.
            if (state.isLoading && details.isEmpty()) {
                item { LoadingRows() }
            } else if (details.isEmpty()) {
                item { EmptyState(showEmptyAction, onEmptyAction) }
            } else {
                items(details) { detail ->
                    DetailRow(detail) { selectedGroup.value = it }
                }
            }
        }
    }
}
