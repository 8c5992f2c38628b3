/*
 * Draws a profit report screen from a CostViewModel's CostUiState and turns every user action into
 * a CostEvent sent through viewModel.onEvent. ReportScreen collects the state, sends Load once,
 * passes the view model's effects to ExportCollector, and shows each message or error in a
 * snackbar before reporting it handled. The panel keeps only two pieces of local state, whether
 * the filter sheet is open and which card's detail is open, and fills a ReportLayout whose list
 * items are chosen by the selected ProfitSection. Cards write their title and detail lines into
 * that shared detail state, which opens a DetailDialog. renderProfitContent lays out the same data
 * as filters, KPI tiles, tabs and a table for the current section.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ReportExporter
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.FlowRow
import com.brarolia.pos.abc.CostViewModel
import org.koin.compose.koinInject
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.reports.ProfitSummary
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRowScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.graphics.Color
import com.brarolia.pos.core.ui.components.Dialog as AppBottomSheet
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Checkbox
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ButtonStyle as PosButtonVariant
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatNumber
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.abc.CostViewModel.CostEvent
import com.brarolia.pos.abc.CostViewModel.CostUiState
import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.ExportFormat
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.abc.CostViewModel.ProfitSection
import com.brarolia.pos.reports2.ReportActiveFilter as ActiveFilter
import com.brarolia.pos.reports2.ReportDetailRow as DetailLine
import com.brarolia.pos.reports2.ReportDetailRows as SummaryTable
import com.brarolia.pos.reports2.ReportDetailSheet as DetailDialog
import com.brarolia.pos.reports2.ReportLayout
import com.brarolia.pos.reports.GroupProfitRow
import com.brarolia.pos.reports.ProductProfitRow
import com.brarolia.pos.reports.LotProfitRow
import com.brarolia.pos.reports.AllocationDetailRow
import com.brarolia.pos.feature.reports.components.ProLockedContent as TextLabel
import com.brarolia.pos.feature.reports.components.ReportTable
import com.brarolia.pos.feature.reports.components.TableRow
import com.brarolia.pos.feature.reports.components.TableCell
import com.brarolia.pos.feature.reports.components.MetricCard as MetricTile
import com.brarolia.pos.feature.reports.components.PeriodSelector
import com.brarolia.pos.feature.reports.components.ExportFormatSelector

// Profit report screen. Its view model, file dialogs and exporter come from the Koin
// scope. Without access it only shows a short description of the report; otherwise it
// loads the report, handles the view model's effects and shows messages and errors in
// a snackbar.
@Composable
fun ReportScreen(
    hasAccess: Boolean,
    viewModel: CostViewModel = koinInject(),
    dialogs: FileDialogs = koinInject(),
    reportExporter: ReportExporter = koinInject(),
) {
    // Without access, no state is collected, no effect is started and Load is never sent from
    // here, so the report is only loaded for users with access.
    if (!hasAccess) {
        TextLabel("Reporte de ganancias", "Mira tu ganancia real por producto y por lote de compra, con el costo real de cada venta.")
    } else {
        // collectAsState recomposes the screen each time the view model emits a new CostUiState.
        val uiState by viewModel.uiState.collectAsState()
        // remember keeps one SnackbarHostState across recompositions, so snackbars already queued
        // or on screen stay there.
        val snackbarHostState = remember { SnackbarHostState() }
        // Keyed on Unit, this effect runs once when the screen enters composition, not on every
        // recomposition; it runs again only if the screen leaves and re-enters composition.
        LaunchedEffect(Unit) { viewModel.onEvent(CostViewModel.CostEvent.Load) }
        // Collecting effects in its own Unit-keyed effect keeps the collector alive for as long as
        // the screen is shown, independent of the message and error effect below.
        LaunchedEffect(Unit) {
            // The lambda turns each UiEvent into an ExportJob with the request's format, report
            // and suggested name, or into null for any event that is not an ExportRequest.
            // ExportCollector also gets this coroutine scope, the file dialogs, the snackbar host
            // and the exporter.
            viewModel.effects.collect(ExportCollector(this, dialogs, snackbarHostState, reportExporter) { e: CostViewModel.UiEvent ->
                (e as? CostViewModel.UiEvent.ExportRequest)?.let { ExportJob(it.format, it.report, it.suggestedName) }
            })
        }
        // Each message or error is shown once and then reported back as handled.
        LaunchedEffect(uiState.message, uiState.error) {
            // showSnackbar suspends until the snackbar is dismissed or times out, so MessageShown
            // is sent only after the message has been displayed.
            uiState.message?.let { message ->
                snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
                // The effect restarts whenever message or error changes, so a new value that
                // arrives while this snackbar is up cancels the block before MessageShown is sent
                // for the old one.
                viewModel.onEvent(CostViewModel.CostEvent.MessageShown)
            }
            // This runs in the same coroutine after the message branch, so when both are set the
            // error waits until the message snackbar has finished.
            uiState.error?.let { error ->
                snackbarHostState.showSnackbar(error, duration = SnackbarDuration.Short)
                viewModel.onEvent(CostViewModel.CostEvent.ErrorShown)
            }
        }
        // The content gets the padding that Scaffold passes in, and the exporter's isEnabled flag
        // as its third argument.
        Scaffold(
            snackbarHost = { SnackbarHost(snackbarHostState) },
        ) { padding ->
            showCostPanel(uiState, viewModel, reportExporter.isEnabled, Modifier.fillMaxSize().padding(padding))
        }
    }
}

// Lines that were sold but have no recorded cost.
private fun filterUnsoldBatches(batches: List<ProductProfitRow>): List<ProductProfitRow> {
    // Both conditions must hold: cost exactly 0 and revenue above 0. For example, cost 0 with
    // revenue 1500 is kept, while cost 0 with revenue 0 is dropped. An empty list gives an empty
    // list.
    return batches.filter { it.costCents == 0L && it.revenueCents > 0L }
}

@Composable
private fun ProfitSummarySection(
    state: CostUiState
) {
    // summary can be null, and every row below then shows "—" instead of an amount.
    val p = state.summary
    Column(modifier = Modifier.fillMaxSize()) {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(10.dp))
                .background(PosColors.surface)
                .border(1.dp, PosColors.border, RoundedCornerShape(10.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // Each value is built with p?.let, so one null check per row decides between the
            // formatted amount and the dash.
            SummaryRow(
                "Ingresos netos (ventas − reembolsos)",
                p?.let { formatCents(it.netRevenueCents) } ?: "—"
            )
            // formatReturns also returns "—" when reversedRevenueCents is 0, so a summary with no
            // returns looks the same here as a missing summary.
            SummaryRow(
                "Devoluciones y anulaciones (ya restadas)",
                p?.formatReturns() ?: "—"
            )
            SummaryRow("COGS (costo de lo vendido)", p?.let { formatCents(it.cogsCents) } ?: "—")
            // Only the gross profit row is emphasized, which gives it 16sp SemiBold text instead
            // of 14sp Medium.
            SummaryRow("Ganancia bruta", p?.let { formatCents(it.grossProfitCents) } ?: "—", emphasized = true)
            // The margin is formatted with one decimal place, and the percent sign is appended
            // here rather than by formatDecimal.
            SummaryRow("Margen", p?.let { formatDecimal(it.marginPct, 1) + "%" } ?: "—")
            // wasteCostCents is nullable on the summary itself, so this row can show "—" even when
            // a summary exists.
            SummaryRow("Pérdidas por merma (costo)", p?.wasteCostCents?.let { formatCents(it) } ?: "—")
            SummaryRow(
                "Renglones con costo estimado",
                p?.let { formatDecimal(it.estimatedLinePct, 1) + "%" } ?: "—"
            )
        }
        // The costing start date is inserted into the note exactly as stored. The note and its
        // spacer appear only when it is non-null.
        val rangeLabel = state.costingStartDate
        if (rangeLabel == null) {
        } else {
            Spacer(Modifier.height(12.dp))
            Text(
                "El costeo por lotes inició el $rangeLabel. " +
                    "Las ventas anteriores a esa fecha no tienen costo asignado y no aparecen en este reporte.",
                fontSize = 12.sp,
                color = PosColors.textMuted
            )
        }
    }
}

// Las devoluciones ya vienen restadas de los ingresos netos; aquí se muestran con signo menos.
private fun ProfitSummary.formatReturns(): String =
    if (reversedRevenueCents == 0L) "—" else "−${formatCents(reversedRevenueCents)}"

@Composable
private fun SummaryRow(label: String, value: String, emphasized: Boolean = false) {
    // The label carries weight(1f) and takes all the width the value doesn't need, which pushes
    // the value to the right edge of the row.
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Text(
            label,
            fontSize = 13.sp,
            color = PosColors.textMuted,
            modifier = Modifier.weight(1f)
        )
        Text(
            value,
            fontSize = if (emphasized) 16.sp else 14.sp,
            color = PosColors.textPrimary,
            fontWeight = if (emphasized) FontWeight.SemiBold else FontWeight.Medium
        )
    }
}

// Tabla plana: un renglón por producto.
@Composable
private fun ProductTable(state: CostUiState) {
    // The weights are relative widths. Producto at 2f gets twice the space of a 1f column, and
    // Margen at 0.8f a little less than one. The header order must match the eight cells
    // productItems writes per row.
    val columns = listOf(
        "Producto" to 2f,
        "SKU" to 1f,
        "Vendidas" to 1f,
        "Ingreso" to 1f,
        "Costo" to 1f,
        "Ganancia" to 1f,
        "Margen" to 0.8f,
        "Alerta" to 1f
    )
    // Whether the table counts as empty comes from state.products, and the same list is read by
    // productItems for the rows.
    ReportTable(columns, state.products.isEmpty()) {
        productItems(state)
    }
}

// Tabla por grupo; la primera columna lleva el nombre del agrupador.
@Composable
private fun BreakdownTable(
    rows: List<GroupProfitRow>,
    title: String,
    empty: Boolean
) {
    // title becomes the first header, so one table serves both categories and suppliers. The six
    // columns match the six cells groupItems writes.
    val columns = listOf(
        title to 2f,
        "Productos" to 1f,
        "Ingreso" to 1f,
        "Costo" to 1f,
        "Ganancia" to 1f,
        "Margen" to 0.9f
    )
    // The empty flag is computed from rows here, not taken from the empty parameter.
    ReportTable(columns, rows.isEmpty()) {
        groupItems(rows)
    }
}

// Tabla de entradas de inventario con su costo unitario, ventas y saldo.
@Composable
private fun InventoryTable(
    state: CostUiState
) {
    // These eight headers line up, in the same order, with the eight cells LotRowItem writes for
    // each lot.
    val columns = listOf(
        "Producto" to 1.6f,
        "Origen" to 1.4f,
        "Entrada" to 1f,
        "Costo u." to 1f,
        "Vendidas" to 1f,
        "Ingreso" to 1f,
        "Ganancia" to 1f,
        "Saldo" to 1f
    )
    ReportTable(columns, state.lots.isEmpty()) {
        // Rows are created by index, and LotRowItem reads each lot from state.lots with that
        // index.
        items(state.lots.size) { LotRowItem(state, it) }
    }
}

// ── List section ──────────────────────────────────────────────────────────────
@Composable
private fun renderColumnHeaders(state: CostUiState) {
    // These seven headers line up with the seven cells addDetailSection writes for each detail
    // row. Fecha holds only the date part of consumedAt.
    val headers = listOf(
        "Fecha"    to 1.4f,
        "Producto" to 1.8f,
        "Origen"   to 1.3f,
        "Vendidas" to 0.9f,
        "Costo u." to 1.0f,
        "Ingreso"  to 1.0f,
        "Ganancia" to 1.0f
    )

    val isEmpty = state.details.isEmpty()

    // The emptiness check and the row source both use state.details, so the table and its rows
    // agree on the list.
    ReportTable(headers, isEmpty) { addDetailSection(state) }
}

// Negative amounts get the loss color, everything else the profit color.
private fun signLabel(amount: Long): Color =
    if (amount < 0L) ReportColors.negativeAmount else ReportColors.positiveAmount

// ── Stateful panel (keeps filter sheet and detail state) ──────────────────────

@Composable
internal fun renderCostPanel(
        state         : CostUiState,
        viewModel     : CostViewModel,
        isExporting   : Boolean,
        modifier      : Modifier = Modifier
    ) {
        // remember keeps this flag across recompositions. The filter bar sets it to true, and the
        // sheet's dismiss sets it back to false.
        var showFilters by remember { mutableStateOf(false) }
        // Holds the title and lines of the card the user opened, with null meaning no dialog. It
        // is kept as a MutableState so that addReportSections can write into it from list items,
        // while detail reads and writes the same state.
        val detailState = remember { mutableStateOf<Pair<String, List<DetailLine>>?>(null) }
        var detail by detailState

        val summary = state.summary

        // Build badge list
        val chips = buildList<ActiveFilter> {
                // A query of only whitespace counts as blank and gives no chip.
                if (!state.productQuery.isBlank()) {
                    // The chip shows the query wrapped in double quotes.
                    val label = "\"" + state.productQuery + "\""
                    // Removing this chip clears only the product query by sending an empty filter,
                    // and leaves the other filters as they are.
                    add(ActiveFilter(label, { viewModel.onEvent(CostEvent.UpdateProductFilter("")) }))
                }
                if (state.excludeEstimated) {
                    val label = "Sin estimados"
                    // Removing this chip sends ToggleExcludeEstimated(false), which turns off only
                    // the estimated-cost filter.
                    add(ActiveFilter(label, { viewModel.onEvent(CostEvent.ToggleExcludeEstimated(false)) }))
                }
            }

        // This is true only when at least one chip was built. It is passed down as
        // showEmptyAction, together with onClearFilters, to every empty state in the list.
        val hasActiveFilters = chips.isNotEmpty()

        val onClearFilters = { viewModel.onEvent(CostEvent.ClearFilters) }

        // ReportLayout gets every part as a slot. The header's callback opens the filter sheet,
        // and the content adds the list items for the current section.
        ReportLayout(
            title     = "Ganancias",
            modifier  = modifier,
            actions   = { ToggleRowUpdate(state, viewModel, isExporting) },
            header = { renderFilterBar(chips, state, viewModel) { showFilters = true } },
            content   = { addReportSections(state, hasActiveFilters, onClearFilters, summary, detailState) }
        )

        // The sheet is composed after the layout only while showFilters is true, and it is removed
        // as soon as onDismiss resets the flag.
        if (showFilters) {
            renderFilterSheet(state, viewModel, onDismiss = { showFilters = false })
        }

        // The pair is split into its title and lines. Dismissing the dialog sets detail to null,
        // which removes the dialog on the next recomposition.
        detail?.let { (label, lines) ->
            DetailDialog(label, lines, onDismiss = { detail = null })
        }
    }

private fun LazyListScope.addProfitEntries(
    entries          : List<ProductProfitRow>,
    isLoading        : Boolean,
    hasActiveFilters : Boolean,
    onClearFilters   : () -> Unit,
    onShowDetail     : (Pair<String, List<DetailLine>>) -> Unit
) {
    // The checks run in this order: loading with no entries shows a spinner, no entries shows the
    // empty state, and otherwise each entry gets a ProductRow. While loading, entries already in
    // the list stay visible.
    if (isLoading && entries.isEmpty()) {
        item { CircularProgressIndicator() }
        return
    }
    if (entries.isEmpty()) {
        item { EmptyState(hasActiveFilters, onClearFilters) }
        return
    }
    items(entries) { entry -> ProductRow(entry, onShowDetail) }
}

/**
 * Filter bottom sheet.
 */
@Composable
private fun renderFilterSheet(
    state         : CostUiState,
    viewModel     : CostViewModel,
    onDismiss     : () -> Unit
) {
    // The sheet takes 0.6 of the available height. Its footer holds the action buttons, and its
    // content holds the filter fields.
    AppBottomSheet(
        onDismiss        = onDismiss,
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
    viewModel : CostViewModel,
    exporter  : ReportExporter,
    uiState   : State<CostUiState>,
    padding   : PaddingValues
) {
    // Reading uiState.value here makes the caller recompose whenever the state object changes.
    renderCostPanel(uiState.value, viewModel, exporter.isEnabled, Modifier.fillMaxSize().padding(padding))
}

// ── Summary card ──────────────────────────────────────────────────────────────

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FlowRowScope.renderSummaryCard(
    state     : ProfitSummary?
) {
    // Without a summary the tiles show fixed zero texts, not the dash that the summary section
    // uses.
    val zeroAmount = "$0.00"
    // Each tile gets weight(1f), so the tiles on one FlowRow line share its width equally.
    MetricTile("Ingresos netos", state?.let { formatCents(it.netRevenueCents) } ?: zeroAmount, Modifier.weight(1f))
    MetricTile("COGS", state?.let { formatCents(it.cogsCents) } ?: zeroAmount, Modifier.weight(1f))
    MetricTile("Ganancia bruta", state?.let { formatCents(it.grossProfitCents) } ?: zeroAmount, Modifier.weight(1f))

    val zeroPercent = "0.0%"
    // The margin is formatted with one decimal place plus a percent sign, and "0.0%" is used when
    // there is no summary.
    MetricTile("Margen",
            state?.let { formatDecimal(it.marginPct, 1) + "%"
            } ?: zeroPercent, Modifier.weight(1f))
}

/**
 * Only the product name is returned, without the " ~" mark that the cards add for estimated costs.
 */
private fun labelOf(item: ProductProfitRow): CharSequence = item.productName

// ── Dispatch helpers ──────────────────────────────────────────────────────────


private fun onSearchQueryChanged(
        viewModel: CostViewModel,
        query: String
    ) {
        viewModel.onEvent(CostViewModel.CostEvent.UpdateProductFilter(query))
}



// Filter bar: date range, product search, estimate toggle, reset and export.
@Composable
private fun FlowRowScope.CostFilterFields(state: CostUiState, viewModel: CostViewModel, exporting: Boolean) {
    // Each field sends its new value to the view model on every change and shows the value the
    // state returns, so no text is kept locally.
    PosTextField(
        state.startDate,
        { viewModel.onEvent(CostEvent.UpdateStartDate(it)) },
        Modifier.width(140.dp),
        "Desde"
    )
    PosTextField(
        state.endDate,
        { viewModel.onEvent(CostEvent.UpdateEndDate(it)) },
        Modifier.width(140.dp),
        "Hasta"
    )
    // The product field sends the same UpdateProductFilter event that removing the query chip
    // sends with an empty string.
    PosTextField(
        state.productQuery,
        { viewModel.onEvent(CostEvent.UpdateProductFilter(it)) },
        Modifier.width(180.dp),
        "Producto"
    )
    Row(verticalAlignment = Alignment.CenterVertically) {
        // The checkbox shows excludeEstimated from the state, and each toggle sends the new value
        // directly.
        Checkbox(state.excludeEstimated, { viewModel.onEvent(CostEvent.ToggleExcludeEstimated(it)) })
        Text("Excluir estimados", color = PosPalette.TextSecondary, fontSize = 12.sp)
    }
    // Limpiar sends ClearFilters, the same event the filter sheet's Limpiar button sends.
    PosButton("Limpiar", { viewModel.onEvent(CostEvent.ClearFilters) }, style = PosButtonVariant.Secondary)
    // The weighted spacer fills the rest of the current FlowRow line and pushes the export
    // selector to its end.
    Spacer(Modifier.weight(1f))
    // The export format offered depends on the selected section. A choice sends Export with the
    // chosen format.
    ExportFormatSelector(state.section.exportFormat, exporting) { viewModel.onEvent(CostEvent.Export(it)) }
}

private fun LazyListScope.productItems(state: CostUiState) {
    // Rows are created by index, and each row is read from state.products with that index.
    items(state.products.size) { index ->
        val row = state.products[index]
        // Flag column: a sale without cost, an unusually high sale, or an estimated cost
        val (note, noteColor) = when {
            // when takes the first branch that matches. A row with cost 0, revenue 900 and
            // isEstimated true therefore shows "sin costo" and never "costo estimado".
            row.costCents == 0L && row.revenueCents > 0L -> "\u26a0 sin costo" to StockColors.WarningColor
            // A high-sale row is flagged only when it has some cost or no revenue, because the
            // no-cost case above takes priority.
            row.highSaleLowProfit -> "\u26a0 alta venta" to StockColors.WarningColor
            // Estimated rows get the muted color instead of the warning color. Rows with no flag
            // get an empty cell.
            row.isEstimated -> "costo estimado" to PosPalette.TextSecondary
            else -> "" to PosPalette.TextSecondary
        }
        TableRow {
            TableCell(row.productName, 2f)
            // A null SKU gives an empty cell, not a dash.
            TableCell(row.sku ?: "", 1f)
            TableCell(formatNumber(row.unitsSold), 1f)
            TableCell(formatMoney(row.revenueCents), 1f)
            TableCell(formatMoney(row.costCents), 1f)
            // Only the profit cell is colored by sign, and zero counts as a gain.
            TableCell(formatMoney(row.profitCents), 1f, signLabel(row.profitCents))
            // The margin column shows one decimal place and a percent sign.
            TableCell(formatDecimal(row.marginPct, 1) + "%", 0.8f)
            TableCell(note, 1f, noteColor)
        }
    }
}

private fun LazyListScope.groupItems(groups: List<GroupProfitRow>) {
    // Each group row writes six cells, in the order of BreakdownTable's headers.
    items(groups.size) { index ->
        val group = groups[index]
        TableRow {
            TableCell(group.label, 2f)
            TableCell(group.productCount.toString(), 1f)
            TableCell(formatMoney(group.revenueCents), 1f)
            TableCell(formatMoney(group.costCents), 1f)
            TableCell(formatMoney(group.profitCents), 1f, signLabel(group.profitCents))
            TableCell(formatDecimal(group.marginPct, 1) + "%", 0.9f)
        }
    }
}

@Composable
private fun LazyItemScope.LotRowItem(state: CostUiState, index: Int) {
    // index comes from items over state.lots.size, so it is always within the list when the row is
    // created.
    val lot = state.lots[index]
    TableRow {
        TableCell(lot.productName, 1.6f)
        // A trailing "~" marks a lot whose cost is estimated
        TableCell(lot.origin + (if (lot.isEstimated) " ~" else ""), 1.4f)
        // A missing entry date shows as an em dash.
        TableCell(lot.entryDate ?: "\u2014", 1f)
        TableCell(formatMoney(lot.unitCostCents), 1f)
        TableCell(formatNumber(lot.unitsSold), 1f)
        TableCell(formatMoney(lot.revenueCents), 1f)
        TableCell(formatMoney(lot.profitCents), 1f, signLabel(lot.profitCents))
        // A null remaining balance shows as an em dash, not as zero.
        TableCell(lot.remaining?.let { formatNumber(it) } ?: "\u2014", 1f)
    }
}

/**
 * consumedAt is cut to this many characters, which keeps the yyyy-MM-dd part of an ISO-8601
 * date-time. take returns shorter strings whole instead of throwing.
 */
private const val IsoDatePrefixLength = 10

private fun LazyListScope.addLotSection(state: CostUiState) {
    items(state.lots.size) { index ->
        LotRowItem(state, index)
    }
}

private fun LazyListScope.addDetailSection(state: CostUiState) {
    items(state.details.size) { index ->
        val detail = state.details[index]
        TableRow {
            // Only the date is shown in the Fecha column. The time of day is dropped.
            TableCell(detail.consumedAt.take(IsoDatePrefixLength), 1.4f)
            TableCell(detail.productName + (if (detail.isEstimated) " ~" else ""), 1.8f)
            TableCell(detail.origin, 1.3f)
            // Units use the compact format, and the three money columns use cents formatting.
            TableCell(MoneyFormatter.formatCompact(detail.unitsSold), 0.9f)
            TableCell(MoneyFormatter.formatCents(detail.unitCostCents), 1f)
            TableCell(MoneyFormatter.formatCents(detail.revenueCents), 1f)
            TableCell(MoneyFormatter.formatCents(detail.profitCents), 1f, color = signLabel(detail.profitCents))
        }
    }
}

/**
 * Sends an empty product filter, which has the same effect as removing the query chip.
 */
private fun clearSearch(viewModel: CostViewModel) {
    viewModel.onEvent(CostViewModel.CostEvent.UpdateProductFilter(""))
}


/**
 * Sends Load again, the same event the screen sends once when it opens.
 */
private fun refresh(viewModel: CostViewModel) {
    viewModel.onEvent(CostViewModel.CostEvent.Load)
}

private fun export(viewModel: CostViewModel, format: ExportFormat) {
    viewModel.onEvent(CostViewModel.CostEvent.Export(format))
}

private fun selectTab(viewModel: CostViewModel, index: Int) {
    // The index is used as a position in ProfitSection.entries and must lie within it, or the
    // lookup throws. The tabs are built from the same entries in the same order, so the positions
    // match.
    viewModel.onEvent(CostViewModel.CostEvent.SelectSection(ProfitSection.entries[index]))
}

private fun show(visible: MutableState<Boolean>) {
    // This only sets the flag. Whatever reads the state decides what to show.
    visible.value = true
}

private fun hide(visible: MutableState<Boolean>) {
    visible.value = false
}

/**
 * Setting the shared detail state to null closes any open detail dialog.
 */
private fun clearSelectedGroup(selectedGroup: MutableState<Pair<String, List<DetailLine>>?>) {
    selectedGroup.value = null
}

private fun LazyListScope.addReportSections(
    state: CostUiState,
    showEmptyAction: Boolean,
    onEmptyAction: () -> Unit,
    summary: ProfitSummary?,
    selectedGroup: MutableState<Pair<String, List<DetailLine>>?>,
) {
    // The no-cost warning becomes the first list item, and it is added only when at least one
    // product has revenue with zero cost.
    val unsoldBatches = filterUnsoldBatches(state.products)
    if (unsoldBatches.isNotEmpty()) {
        item { showNoCostProducts(unsoldBatches) }
    }

    // The four KPI tiles are always added, whatever section is selected, and they show "$0.00" or
    // "0.0%" when there is no summary.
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

    // The selected section decides which items follow the KPI tiles.
    when (state.section) {
        ProfitSection.SUMMARY -> item {
            // In the summary section, gross profit is passed as the total instead of as one of the
            // lines, and missing values show an em dash.
            SummaryTable(
                listOf(
                    DetailLine("Ingresos netos", summary?.let { MoneyFormatter.formatCents(it.netRevenueCents) } ?: "\u2014"),
                    DetailLine("Devoluciones y anulaciones", summary?.formatReturns() ?: "\u2014"),
                    DetailLine("COGS", summary?.let { MoneyFormatter.formatCents(it.cogsCents) } ?: "\u2014"),
                    DetailLine("P\u00e9rdidas por merma", summary?.wasteCostCents?.let { MoneyFormatter.formatCents(it) } ?: "\u2014"),
                    DetailLine(
                        "Renglones con costo estimado",
                        summary?.let { MoneyFormatter.formatDecimal(it.estimatedLinePct, 1) + "%" } ?: "\u2014",
                    ),
                ),
                total = DetailLine("Ganancia bruta", summary?.let { MoneyFormatter.formatCents(it.grossProfitCents) } ?: "\u2014"),
                // Only shown once lot costing has a start date.
                note = state.costingStartDate?.let {
                    "El costeo por lotes inici\u00f3 el " + it +
                        ". Las ventas anteriores a esa fecha no tienen costo asignado y no aparecen aqu\u00ed."
                },
            )
        }

        // Product cards follow the same three cases as the other lists: a spinner only when
        // loading with nothing to show, the empty state when nothing is there, and cards
        // otherwise.
        ProfitSection.BY_PRODUCT -> {
            val products = state.products
            if (state.isLoading && products.isEmpty()) {
                item { LoadingRows() }
            } else if (products.isEmpty()) {
                item { EmptyState(showEmptyAction, onEmptyAction) }
            } else {
                // Tapping a card writes its title and lines into selectedGroup, which is the
                // panel's detail state, and that opens the DetailDialog.
                items(products) { product ->
                    ProductRow(product) { selectedGroup.value = it }
                }
            }
        }

        // Categories and suppliers share renderRowList, so both show group cards with the same
        // detail lines.
        ProfitSection.BY_CATEGORY ->
            renderRowList(state.byCategory, state.isLoading, showEmptyAction, onEmptyAction) { selectedGroup.value = it }

        ProfitSection.BY_SUPPLIER ->
            renderRowList(state.bySupplier, state.isLoading, showEmptyAction, onEmptyAction) { selectedGroup.value = it }

        // Lots are checked in the same order: loading and empty, then empty, then one card per
        // lot.
        ProfitSection.BY_LOT -> {
            val lots = state.lots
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

        // Detail rows become allocation cards, and each card's detail shows the sale date cut to
        // its first ten characters.
        ProfitSection.DETAIL -> {
            val details = state.details
            if (state.isLoading && details.isEmpty()) {
                item { LoadingRows() }
            } else if (details.isEmpty()) {
                item { EmptyState(showEmptyAction, onEmptyAction) }
            } else {
                items(details) { detail ->
                    AllocationRow(detail) { selectedGroup.value = it }
                }
            }
        }
    }
}

@Composable
private fun ColumnScope.SectionToggle(
    items: List<ActiveFilter>,
    state: CostUiState,
    viewModel: CostViewModel,
    summaryFlag: MutableState<Boolean>
) {
    // The bar gets the number of chips, the chips themselves, and a callback that sets summaryFlag
    // to true.
    FilterBar(items.size, { show(summaryFlag) }, items)
    // The tab labels come from ProfitSection.entries in declaration order, so a tab's position
    // equals its section's ordinal.
    val options = ProfitSection.entries.map { it.label }
    PeriodSelector(
        options = options,
        selectedIndex = state.section.ordinal,
        onSelect = { index -> selectTab(viewModel, index) }
    )
}

@Composable
private fun RowScope.ToggleRowUpdate(state: CostUiState, viewModel: CostViewModel, showSheet: Boolean) {
    // The format selector is enabled only while the state is not loading, and choosing a format
    // sends Export.
    FormatSelector(
        state.section.exportFormat,
        showSheet,
        { format -> export(viewModel, format) },
        !state.isLoading
    )
}

@Composable
private fun RowScope.renderButtonRow(enabled: Boolean, onRefresh: () -> Unit) {
    // The refresh button is secondary, and it is disabled whenever enabled is false.
    PosButton("Actualizar", onRefresh, enabled = enabled, style = ButtonStyle.Secondary)
}

private fun dispatchReset(viewModel: CostViewModel) {
    viewModel.onEvent(CostEvent.ClearFilters)
}

private fun dispatchStartDate(viewModel: CostViewModel, value: String) {
    viewModel.onEvent(CostEvent.UpdateStartDate(value))
}

private fun dispatchEndDate(viewModel: CostViewModel, value: String) {
    viewModel.onEvent(CostEvent.UpdateEndDate(value))
}

private fun dispatchProductFilter(viewModel: CostViewModel, value: String) {
    viewModel.onEvent(CostEvent.UpdateProductFilter(value))
}

private fun dispatchExcludeEstimated(viewModel: CostViewModel, excludeEstimated: Boolean) {
    viewModel.onEvent(CostEvent.ToggleExcludeEstimated(excludeEstimated))
}

@Composable
private fun renderFilterButtons(viewModel: CostViewModel, onApply: () -> Unit) {
    // Limpiar clears all filters and leaves the sheet open. Aplicar filtros only calls onApply,
    // which is the sheet's dismiss, because each field has already sent its change.
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp)
    ) {
        PosButton(
            text = "Limpiar",
            onClick = { dispatchReset(viewModel) },
            modifier = Modifier.weight(1f),
            style = ButtonStyle.Secondary
        )
        // The apply button is twice as wide as Limpiar because of its 2f weight.
        PosButton(
            text = "Aplicar filtros",
            onClick = onApply,
            modifier = Modifier.weight(2f),
            style = ButtonStyle.Primary
        )
    }
}

// Scrollable filter form: date range, product search and the estimated-items toggle.
@Composable
private fun ColumnScope.renderFilterFields(state: CostUiState, viewModel: CostViewModel) {
    // weight(1f) and verticalScroll let the form fill the height left in the parent column and
    // scroll when the fields don't fit.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp),
        verticalArrangement = Arrangement.spacedBy(13.dp)
    ) {
        // The two date fields share the row equally through their 1f weights.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
            PosTextField(
                value = state.startDate,
                onValueChange = { dispatchStartDate(viewModel, it) },
                modifier = Modifier.weight(1f),
                placeholder = "Desde"
            )
            PosTextField(
                value = state.endDate,
                onValueChange = { dispatchEndDate(viewModel, it) },
                modifier = Modifier.weight(1f),
                placeholder = "Hasta"
            )
        }
        PosTextField(
            value = state.productQuery,
            onValueChange = { dispatchProductFilter(viewModel, it) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Producto"
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox shows the state's excludeEstimated and sends each toggle through
            // dispatchExcludeEstimated.
            Checkbox(
                checked = state.excludeEstimated,
                onCheckedChange = { dispatchExcludeEstimated(viewModel, it) }
            )
            Text(
                "Excluir estimados",
                color = PosColors.textSecondary,
                fontSize = 13.sp
            )
        }
    }
}

@Composable
private fun renderFilterBar(chips: List<ActiveFilter>, state: CostUiState, viewModel: CostViewModel, onOpen: () -> Unit) {
    // The filter bar shows the chip count and the chips, and onOpen opens the filter sheet.
    FilterBar(chips.size, onOpen, chips)
    // A tab's position is turned back into a ProfitSection by selectTab.
    PeriodSelector(ProfitSection.entries.map { it.label }, state.section.ordinal) { selectTab(viewModel, it) }
}

/** A compact card: tapping it opens the detail lines under its title. */
@Composable
private fun ProfitCard(title: String, value: String, lines: List<DetailLine>, onOpen: (Pair<String, List<DetailLine>>) -> Unit) {
    // Tapping the card passes its title and lines to onOpen as one pair, the shape the detail
    // state stores.
    SummaryCard(title, value, onClick = { onOpen(title to lines) })
}

/**
 * The title gets " ~" when the cost is estimated, the card's value is the profit, and the detail
 * lines hold SKU, units, revenue, cost and margin. A null SKU shows "—".
 */
@Composable
private fun ProductRow(p: ProductProfitRow, onOpen: (Pair<String, List<DetailLine>>) -> Unit) = ProfitCard(
    p.productName + if (p.isEstimated) " ~" else "", formatMoney(p.profitCents),
    listOf(DetailLine("SKU", p.sku ?: "—"), DetailLine("Vendidas", formatNumber(p.unitsSold)), DetailLine("Ingreso", formatMoney(p.revenueCents)),
        DetailLine("Costo", formatMoney(p.costCents)), DetailLine("Margen", formatDecimal(p.marginPct, 1) + "%")), onOpen)

/**
 * The lot card's value is its profit. A missing entry date or remaining balance shows "—" in the
 * detail lines.
 */
@Composable
private fun LotRow(l: LotProfitRow, onOpen: (Pair<String, List<DetailLine>>) -> Unit) = ProfitCard(
    l.productName + if (l.isEstimated) " ~" else "", formatMoney(l.profitCents),
    listOf(DetailLine("Origen", l.origin, false), DetailLine("Entrada", l.entryDate ?: "—"), DetailLine("Costo unitario", formatMoney(l.unitCostCents)),
        DetailLine("Vendidas", formatNumber(l.unitsSold)), DetailLine("Ingreso", formatMoney(l.revenueCents)), DetailLine("Saldo", l.remaining?.let(::formatNumber) ?: "—")), onOpen)

/**
 * take(10) cuts consumedAt the same way IsoDatePrefixLength does in the detail table.
 */
@Composable
private fun AllocationRow(d: AllocationDetailRow, onOpen: (Pair<String, List<DetailLine>>) -> Unit) = ProfitCard(
    d.productName + if (d.isEstimated) " ~" else "", formatMoney(d.profitCents),
    listOf(DetailLine("Fecha", d.consumedAt.take(10)), DetailLine("Origen", d.origin, false), DetailLine("Vendidas", formatNumber(d.unitsSold)),
        DetailLine("Costo unitario", formatMoney(d.unitCostCents)), DetailLine("Ingreso", formatMoney(d.revenueCents))), onOpen)

@Composable
private fun LoadingRows() {
    // The spinner is centered in a full-width box with 24dp padding.
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}

private fun LazyListScope.renderRowList(
    rows: List<GroupProfitRow>, isLoading: Boolean, showEmptyAction: Boolean, onEmptyAction: () -> Unit,
    onOpen: (Pair<String, List<DetailLine>>) -> Unit,
) {
    // Groups follow the same three cases as the other sections. Each card uses the group label as
    // its title and the group's profit as its value.
    if (isLoading && rows.isEmpty()) item { LoadingRows() }
    else if (rows.isEmpty()) item { EmptyState(showEmptyAction, onEmptyAction) }
    else items(rows) { g ->
        ProfitCard(g.label, formatMoney(g.profitCents), listOf(DetailLine("Productos", g.productCount.toString()), DetailLine("Ingreso", formatMoney(g.revenueCents)),
            DetailLine("Costo", formatMoney(g.costCents)), DetailLine("Margen", formatDecimal(g.marginPct, 1) + "%")), onOpen)
    }
}

/** The wide layout: filters, KPI tiles, section tabs and the section's table. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun renderProfitContent(state: CostUiState, viewModel: CostViewModel, expanded: Boolean, modifier: Modifier = Modifier) {
    // Everything in the wide layout stacks in one column with 20dp padding and 12dp gaps.
    Column(modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Text("Ganancias", color = PosPalette.TextPrimary, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) { CostFilterFields(state, viewModel, expanded) }
        // Unlike the list layout, this passes the no-cost list without first checking whether it
        // is empty.
        showNoCostProducts(filterUnsoldBatches(state.products))
        // The KPI tiles share each FlowRow line through their weights, and they show zero texts
        // when there is no summary.
        FlowRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(12.dp)) { renderSummaryCard(state.summary) }
        // The tabs use the same ordinal mapping as the list layout, so both layouts select
        // sections the same way.
        PeriodSelector(ProfitSection.entries.map { it.label }, state.section.ordinal) { selectTab(viewModel, it) }
        // weight(1f) gives the section's table all the height left under the tabs.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            when (state.section) {
                ProfitSection.SUMMARY -> ProfitSummarySection(state)
                ProfitSection.BY_PRODUCT -> ProductTable(state)
                // The category and supplier tables differ only in their rows and in the first
                // header.
                ProfitSection.BY_CATEGORY -> BreakdownTable(state.byCategory, "Categoría", state.byCategory.isEmpty())
                ProfitSection.BY_SUPPLIER -> BreakdownTable(state.bySupplier, "Proveedor", state.bySupplier.isEmpty())
                ProfitSection.BY_LOT -> InventoryTable(state)
                ProfitSection.DETAIL -> renderColumnHeaders(state)
            }
        }
    }
}
