package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.ui.components.Dialog as AppBottomSheet
import com.brarolia.pos.core.ui.format.Formatters
import com.brarolia.pos.feature.reports.model.ProductBatch
import com.brarolia.pos.feature.reports.model.ProfitEntry
import com.brarolia.pos.reports.ProfitSummary
import com.brarolia.pos.feature.reports.viewmodel.CostReportViewModel

// ── List section ──────────────────────────────────────────────────────────────
@Composable
private fun renderColumnHeaders(state: CostReportViewModel.CostUiState) {
    // Weights are relative shares of the row width. They sum to 8.4, so "Producto" gets 1.8 / 8.4,
    // about 21%.
    val headers = listOf(
        "Fecha"    to 1.4f,
        "Producto" to 1.8f,
        "Origen"   to 1.3f,
        "Vendidas" to 0.9f,
        "Costo u." to 1.0f,
        "Ingreso"  to 1.0f,
        "Ganancia" to 1.0f
    )

    val isEmpty = state.rows.isEmpty()

    ReportTable(headers, isEmpty) { addDetailSection(this, state) }
}

// Negative amounts get the loss color, everything else the profit color.
private fun signLabel(amount: Long): Color =
    if (amount < 0L) ReportColors.negativeAmount else ReportColors.positiveAmount

// ── Stateful panel (keeps filter sheet and detail state) ──────────────────────

@Composable
private fun renderCostPanel(
        state         : CostReportViewModel.CostUiState,
        viewModel     : CostReportViewModel,
        isExporting   : Boolean,
        modifier      : Modifier = Modifier
    ) {
        var showFilters by remember { mutableStateOf(false) }
        // Holds the dialog title and its lines; null means no dialog is shown. Plain remember
        // keeps it across recompositions but not across configuration changes.
        var detail by remember { mutableStateOf<Pair<String, List<DetailLine>>?>(null) }

        val summary = state.summary

        // Build badge list
        val chips = buildList<ActiveFilter> {
                // A query of only whitespace adds no chip.
                if (!state.searchQuery.isBlank()) {
                    val label = "\"" + state.searchQuery + "\""
                    add(ActiveFilter(label, { clearSearchQuery(viewModel) }))
                }
                if (state.withoutEstimates) {
                    val label = "Sin estimados"
                    add(ActiveFilter(label, { clearWithoutEstimates(viewModel) }))
                }
            }

        // Only the chips built above count as active filters, so the empty state offers a clear
        // action just when a search or the estimates toggle is set.
        val hasActiveFilters = chips.isNotEmpty()

        val onClearFilters = { clearAllFilters(viewModel) }

        ReportSection(
            title     = "Ganancias",
            modifier  = modifier,
            actions   = { renderHeaderActions(state, isExporting, viewModel) },
            filterBar = { renderFilterBar(chips, state, viewModel) { showFilters = true } },
            content   = { addProfitContent(state, hasActiveFilters, onClearFilters, summary) { detail = it } }
        )

        // The sheet exists only while showFilters is true; its dismiss callback is the only path
        // that sets it back to false.
        if (showFilters) {
            renderFilterSheet(state, viewModel, onDismiss = { showFilters = false })
        }

        // Dismissing resets detail to null, which removes the dialog on the next recomposition.
        detail?.let { (label, lines) ->
            DetailDialog(label, lines, onDismiss = { detail = null })
        }
    }

private fun LazyListScope.addProfitEntries(
    entries          : List<ProfitEntry>,
    isLoading        : Boolean,
    hasActiveFilters : Boolean,
    onClearFilters   : () -> Unit,
    onShowDetail     : (Pair<String, List<DetailLine>>) -> Unit
) {
    // Check loading before emptiness so the first load shows a spinner instead of the empty state.
    // When entries already exist, they stay visible during a reload.
    if (isLoading && entries.isEmpty()) {
        item { CircularProgressIndicator() }
        return
    }
    if (entries.isEmpty()) {
        item { renderEmptyState(hasActiveFilters, onClearFilters) }
        return
    }
    items(entries) { entry -> renderProfitEntry(entry, onShowDetail) }
}

/**
 * Filter bottom sheet.
 */
@Composable
private fun renderFilterSheet(
    state         : CostReportViewModel.CostUiState,
    viewModel     : CostReportViewModel,
    onDismiss     : () -> Unit
) {
    AppBottomSheet(
        onDismissRequest = onDismiss,
        title            = "Filtros",
        heightFraction   = 0.6f,
        footer           = { renderFilterButtons(viewModel, onDismiss) },
        content          = { renderFilterFields(state, viewModel) }
    )
}

@Composable
private fun renderSnackbarHost(hostState: SnackbarHostState) {
    SnackbarHost(hostState)
}

@Composable
private fun renderScaffoldContent(
    viewModel : CostReportViewModel,
    exporter  : ReportExporter,
    uiState   : State<CostReportViewModel.CostUiState>,
    padding   : PaddingValues
) {
    // Reading uiState.value here makes this content recompose whenever the state changes.
    renderReportPanel(uiState.value, viewModel, exporter.isExporting, Modifier.fillMaxSize().padding(padding))
}

// ── Summary card ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.renderSummaryCard(
    state     : ProfitSummary?
) {
    // With no summary yet, the tiles show fixed zero texts instead of leaving them blank.
    val zeroAmount = "$0.00"
    MetricTile("Ingresos netos", state?.let { Formatters.money(it.netRevenue) } ?: zeroAmount, Modifier.weight(1f))
    MetricTile("COGS", state?.let { Formatters.money(it.cogs) } ?: zeroAmount, Modifier.weight(1f))
    MetricTile("Ganancia bruta", state?.let { Formatters.money(it.grossProfit) } ?: zeroAmount, Modifier.weight(1f))

    val zeroPercent = "0.0%"
    MetricTile("Margen",
            state?.let { Formatters.decimal(it.marginPercent, 1) + "%"
            } ?: zeroPercent, Modifier.weight(1f))
}

private fun labelOf(item: ProductBatch): CharSequence = item.name

// ── Dispatch helpers ──────────────────────────────────────────────────────────

private fun selectPeriod(
    viewModel: CostReportViewModel,
    index: Int
) {
    // The index must match the order of PeriodFilter.entries. An index outside 0 until
    // entries.size throws IndexOutOfBoundsException.
    viewModel.onEvent(CostReportViewModel.Event.PeriodSelected(CostReportViewModel.PeriodFilter.entries[index]))
}

private fun onSearchQueryChanged(
        viewModel: CostReportViewModel,
        query: String
    ) {
        viewModel.onEvent(CostReportViewModel.Event.SearchQueryChanged(query))
}

private fun onOriginFilterChanged(
        viewModel: CostReportViewModel,
        origin: String
    ) {
        viewModel.onEvent(CostReportViewModel.Event.OriginFilterChanged(origin))
}

private fun onSortOrderChanged(
    viewModel: CostReportViewModel,
    order: String
) {
    viewModel.onEvent(CostReportViewModel.Event.SortOrderChanged(order))
}
