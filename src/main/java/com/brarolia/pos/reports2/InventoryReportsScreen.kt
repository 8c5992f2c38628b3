/*
 * Renders the inventory reports screen. It checks access, loads data through
 * InventoryReportViewModel, and shows a stock, movements or valuation report, either as wide
 * tables or as a compact card list depending on the window size. Every user input becomes an
 * Action passed to viewModel.onAction. The view model's state flow drives every redraw, and its
 * one-off events are collected to carry out exports. Errors and messages in the state appear as
 * snackbars and are then cleared. The compact layout also keeps local state for whether the filter
 * dialog is open and which row's detail dialog is showing.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ButtonStyle as PosButtonVariant
import com.brarolia.pos.core.ui.components.Dialog as PosDialog
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.abc.InventoryReportViewModel
import com.brarolia.pos.abc.InventoryReportViewModel.Action
import com.brarolia.pos.abc.InventoryReportViewModel.ReportState
import com.brarolia.pos.abc.InventoryReportViewModel.ReportType
import org.koin.compose.koinInject
import com.brarolia.pos.feature.reports.components.ProLockedContent as ReportPlaceholder
import com.brarolia.pos.feature.reports.components.PeriodSelector as ReportTabs
import com.brarolia.pos.feature.reports.components.FilterDropdown as CategoryDropdown
import com.brarolia.pos.feature.reports.components.ExportFormatSelector as ExportButtons
import com.brarolia.pos.feature.reports.components.ReportTable as ListBody
import com.brarolia.pos.feature.reports.components.TableRow
import com.brarolia.pos.feature.reports.components.TableCell
import com.brarolia.pos.feature.reports.components.StatusBadge as StatusPill
import com.brarolia.pos.reports2.ReportActiveFilter as ActiveFilter
import com.brarolia.pos.reports2.ReportLayout as CompactReportScaffold
import com.brarolia.pos.reports2.FormatSelector as ExportMenu
import com.brarolia.pos.reports2.FilterBar as ActiveFiltersBar
import com.brarolia.pos.reports2.EmptyState as ReportEmptyState
import com.brarolia.pos.reports2.ItemsList as SummaryRow
import com.brarolia.pos.reports2.ReportKpi as SummaryItem
import com.brarolia.pos.reports2.ReportDetailRow as DetailLine
import com.brarolia.pos.reports2.ReportDetailSheet as DetailDialog

@Composable
fun ReportsScreen(
    hasAccess: Boolean,
    viewModel: InventoryReportViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject()
) {
    // Returning here comes before the state is collected and before any effect starts, so without
    // access no Load action is sent and no events are collected.
    if (!hasAccess) {
        ReportPlaceholder(
            "Reportes de existencias",
            "Revisa el estado de tu stock, los movimientos del periodo y el valor de tu inventario."
        )
        return
    }

    // collectAsState makes every change to the view model's state flow recompose this screen and
    // everything below it, because each child composable takes the whole ReportState.
    val state by viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so Load is sent when this composable enters composition and not again on each
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.onAction(Action.Load)
    }

    // One-off events emitted by the view model
    LaunchedEffect(Unit) {
        // ExportCollector receives this coroutine scope, the file dialogs, the snackbar host, the
        // exporter and a mapping lambda. The lambda turns an ExportReady event into an ExportJob
        // carrying that event's format, document and file name, and maps every other event type to
        // null.
        viewModel.events.collect(ExportCollector(this, fileDialogs, snackbarHostState, exporter) { e: InventoryReportViewModel.ReportEvent ->
            (e as? InventoryReportViewModel.ReportEvent.ExportReady)?.let { ExportJob(it.format, it.doc, it.fileName) }
        })
    }

    // showSnackbar suspends until the snackbar is dismissed or times out, so each clear action
    // goes out only after its snackbar closes. Example: with an error and a message both set, the
    // error shows first and ClearError is sent. That change to the key restarts the effect, and
    // the new run finds errorMessage null and shows the message.
    LaunchedEffect(state.errorMessage, state.message) {
        state.errorMessage?.let {
            snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Short)
            viewModel.onAction(Action.ClearError)
        }
        state.message?.let {
            snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Short)
            viewModel.onAction(Action.ClearMessage)
        }
    }

    // exporter.isEnabled becomes the canExport flag that both layouts pass on to their export
    // controls.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) }
    ) { padding ->
        InventoryReportsContent(
            state,
            viewModel,
            exporter.isEnabled,
            Modifier.fillMaxSize().padding(padding)
        )
    }
}

@Composable
private fun InventoryReportsContent(
    state: ReportState,
    viewModel: InventoryReportViewModel,
    canExport: Boolean,
    modifier: Modifier = Modifier
) {
    // Both layouts take the same state, view model and export flag, so switching window size only
    // changes how the same data is presented.
    if (LocalWindowSizeClass.current.isCompact) {
        CompactReportContent(state, viewModel, canExport, modifier)
    } else {
        ReportContent(state, viewModel, canExport, modifier)
    }
}

@Composable
private fun ReportContent(
    state: ReportState,
    viewModel: InventoryReportViewModel,
    canExport: Boolean,
    modifier: Modifier = Modifier
) {
    Box(modifier) {
        Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
            Text(
                text = "Reportes de existencias",
                color = PosPalette.TextOnDark,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(12.dp))

            FilterRow(state, viewModel, canExport)

            Spacer(modifier = Modifier.height(12.dp))

            // The tab labels come from ReportType.entries, the selected index is the type's
            // ordinal, and a tapped index is mapped back through entries. The enum's declaration
            // order is therefore the tab order in both directions.
            ReportTabs(ReportType.entries.map { it.label }, state.type.ordinal) { index ->
                viewModel.onAction(Action.SelectType(ReportType.entries[index]))
            }

            Spacer(modifier = Modifier.height(8.dp))

            // weight(1f) gives the report table whatever height remains after the title, filters
            // and tabs, so the table's lazy list scrolls inside that space.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The when covers all three report types, so adding a ReportType requires adding a
                // table branch here.
                when (state.type) {
                    ReportType.STOCK -> StockTable(state)
                    ReportType.MOVEMENTS -> MovementTable(state)
                    ReportType.VALUATION -> ValuationTable(state)
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterRow(state: ReportState, viewModel: InventoryReportViewModel, canExport: Boolean) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The filters depend on the report: MOVEMENTS gets a date range, and the other two get a
        // category filter. Only STOCK also gets a search field.
        if (state.type == ReportType.MOVEMENTS) {
            PosTextField(
                state.fromDate,
                { viewModel.onAction(Action.SetFromDate(it)) },
                Modifier.width(130.dp),
                "Desde"
            )
            PosTextField(
                state.toDate,
                { viewModel.onAction(Action.SetToDate(it)) },
                Modifier.width(130.dp),
                "Hasta"
            )
        } else {
            // The dropdown passes along whatever the user picks; "Todas" is its label for the
            // no-category choice.
            CategoryDropdown("Categoría", state.categories, state.categoryId, "Todas") {
                viewModel.onAction(Action.SelectCategory(it))
            }
            if (state.type == ReportType.STOCK) {
                PosTextField(
                    state.search,
                    { viewModel.onAction(Action.SetSearch(it)) },
                    Modifier.width(220.dp),
                    "Buscar"
                )
            }
        }
        // ClearFilters resets the filters in the view model. This button does not touch the report
        // type.
        PosButton("Limpiar", { viewModel.onAction(Action.ClearFilters) }, style = PosButtonVariant.Secondary)
        // The weighted spacer takes the free width of its line, which pushes the export buttons to
        // the end of the row they wrap onto.
        Spacer(modifier = Modifier.weight(1f))
        // The export options follow the current report type through reportKind, and a chosen
        // format is sent as Export for the view model to turn into an ExportReady event.
        ExportButtons(state.type.reportKind, canExport) { viewModel.onAction(Action.Export(it)) }
    }
}

@Composable
private fun StockTable(state: ReportState) {
    // Each header weight must equal the weight of the matching TableCell below; for example,
    // Producto at 1.8f lines up with the productName cell at 1.8f.
    val columns = listOf(
        "Producto" to 1.8f,
        "SKU" to 1.0f,
        "Categoría" to 1.0f,
        "Unidad" to 0.8f,
        "Stock" to 0.8f,
        "Mínimo" to 0.8f,
        "Status" to 1.0f,
        "Ult. movimiento" to 1.2f
    )

    // The empty flag lets ListBody handle the no-rows case, while items() is indexed over the
    // current list.
    ListBody(columns, state.stockRows.isEmpty()) {
        items(state.stockRows.size) { index ->
            val dto = state.stockRows[index]
            TableRow {
                TableCell(dto.productName, 1.8f)
                // A missing SKU shows an empty cell, while a missing category or minimum shows a
                // dash.
                TableCell(dto.sku ?: "", 1.0f)
                TableCell(dto.categoryName ?: "—", 1.0f)
                TableCell(dto.baseUnit, 0.8f)
                TableCell(MoneyFormatter.formatDecimal(dto.currentStock), 0.8f)
                TableCell(dto.minimumStock?.let { MoneyFormatter.formatDecimal(it) } ?: "—", 0.8f)
                // The status is a badge rather than text, so it is wrapped in a Box carrying the
                // column's 1.0f weight to keep the alignment.
                Box(modifier = Modifier.weight(1.0f)) {
                    StatusBadge(dto.status)
                }
                // Only the first ten characters of the timestamp string are kept, which for an
                // ISO-8601 timestamp is its date part.
                TableCell(dto.lastMovementAt?.take(10) ?: "—", 1.2f)
            }
        }
    }
}

@Composable
private fun MovementTable(state: ReportState) {
    val columns = listOf(
        "Tipo movimiento" to 2.0f,
        "Dirección" to 1.0f,
        "Total movimientos" to 1.4f,
        "Cantidad total" to 1.4f
    )

    ListBody(columns, state.movementRows.isEmpty()) {
        items(state.movementRows.size) { index ->
            val dto = state.movementRows[index]
            TableRow {
                TableCell(dto.movementType, 2.0f)
                Box(modifier = Modifier.weight(1.0f)) {
                    StatusPill(
                        if (dto.direction == "IN") "Entrada" else "Salida",
                        if (dto.direction == "IN") ReportColors.Positive else ReportColors.Outflow
                    )
                }
                TableCell(dto.totalMovements.toString(), 1.4f)
                TableCell(MoneyFormatter.formatDecimal(dto.totalQuantity), 1.4f)
            }
        }
    }
}

@Composable
private fun ValuationTable(state: ReportState) {
    val columns = listOf(
        "Producto" to 2.0f,
        "SKU" to 1.0f,
        "Categoría" to 1.0f,
        "Stock" to 1.0f,
        "Unidad" to 0.8f,
        "Costo prom." to 1.0f,
        "Valor estimado" to 1.2f
    )

    // The list sits in a weighted Box so that the total row below keeps its place under the table
    // instead of being pushed off screen.
    Column(modifier = Modifier.fillMaxSize()) {
        Box(modifier = Modifier.weight(1f)) {
            ListBody(columns, state.valuationRows.isEmpty()) {
                items(state.valuationRows.size) { index ->
                    val dto = state.valuationRows[index]
                    TableRow {
                        TableCell(dto.productName, 2.0f)
                        TableCell(dto.sku ?: "", 1.0f)
                        TableCell(dto.categoryName ?: "—", 1.0f)
                        TableCell(MoneyFormatter.formatDecimal(dto.currentStock), 1.0f)
                        TableCell(dto.baseUnit, 0.8f)
                        TableCell(
                            if (dto.lastCostCents > 0L) MoneyFormatter.formatCents(dto.lastCostCents) else "—",
                            1.0f
                        )
                        TableCell(
                            MoneyFormatter.formatCents(dto.valuationCents) + if (dto.estimated) " ~" else "",
                            1.2f
                        )
                    }
                }
            }
        }

        // The total line appears only when there are rows. totalValue comes from the state as
        // cents rather than being summed here.
        if (state.valuationRows.isNotEmpty()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(top = 8.dp, end = 12.dp),
                horizontalArrangement = Arrangement.End
            ) {
                Text(
                    text = "Valor total del inventario: ",
                    color = PosPalette.TextOnDarkSub,
                    fontSize = 13.sp
                )
                Text(
                    text = MoneyFormatter.formatCents(state.totalValue),
                    color = PosPalette.TextOnDark,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.SemiBold
                )
            }
        }
    }
}

@Composable
private fun StatusBadge(status: String) {
    // Only CRITICAL, OK and LOW have their own label and color; every other status string,
    // including unexpected ones, shows as Agotado in the secondary text color.
    val (label, color) = when (status) {
        "CRITICAL" -> "Critico" to ReportColors.Critical
        "OK" -> "OK" to ReportColors.Positive
        "LOW" -> "Bajo" to ReportColors.Low
        else -> "Agotado" to PosPalette.TextOnDarkSub
    }
    StatusPill(label, color)
}

@Composable
private fun CompactReportContent(
    state: ReportState,
    viewModel: InventoryReportViewModel,
    canExport: Boolean,
    modifier: Modifier = Modifier
) {
    // Both values live in remember, so the filter dialog and the selected detail reset whenever
    // this composable leaves composition.
    var showFilters by remember { mutableStateOf(false) }
    // Row chosen for the detail dialog: title and its lines
    var detail by remember { mutableStateOf<Pair<String, List<DetailLine>>?>(null) }

    // The chips are rebuilt on every recomposition. The category chip uses the matching category's
    // name and falls back to "Categoría" if the id is not in the list. Removing a chip resets only
    // its own filter.
    val activeFilters = buildList {
        state.categoryId?.let { categoryId ->
            val label = state.categories.firstOrNull { it.id == categoryId }?.name ?: "Categoría"
            add(ActiveFilter(label) { viewModel.onAction(Action.SelectCategory(null)) })
        }
        // The search chip appears only for STOCK with non-blank search text, shown in quotes, so
        // whitespace-only input does not count as a filter.
        if (state.type == ReportType.STOCK && state.search.isNotBlank()) {
            add(ActiveFilter("\"" + state.search + "\"") { viewModel.onAction(Action.SetSearch("")) })
        }
    }
    // hasFilters lets the empty state offer clearing filters when they may be the reason no rows
    // are shown.
    val hasFilters = activeFilters.isNotEmpty()
    val onClearFilters = { viewModel.onAction(Action.ClearFilters) }

    CompactReportScaffold(
        title = "Reportes de existencias",
        modifier = modifier,
        actions = {
            ExportMenu(
                state.type.reportKind,
                canExport,
                { viewModel.onAction(Action.Export(it)) },
                !state.isLoading
            )
        },
        header = {
            ActiveFiltersBar(activeFilters.size, { showFilters = true }, activeFilters)
            ReportTabs(ReportType.entries.map { it.label }, state.type.ordinal) { index ->
                viewModel.onAction(Action.SelectType(ReportType.entries[index]))
            }
        }
    ) {
        when (state.type) {
            ReportType.STOCK -> {
                val rows = state.stockRows
                // The spinner replaces the list only when nothing has loaded yet. During a reload
                // with existing rows, the old rows stay visible.
                if (state.isLoading && rows.isEmpty()) {
                    item { LoadingItem() }
                } else if (rows.isEmpty()) {
                    item { ReportEmptyState(hasFilters, onClearFilters) }
                } else {
                    // Tapping a card stores the product name and its detail lines in detail, which
                    // opens the dialog at the end of this function.
                    items(rows) { row ->
                        Card(
                            onClick = {
                                detail = row.productName to listOf(
                                    DetailLine("SKU", row.sku ?: "—"),
                                    DetailLine("Categoría", row.categoryName ?: "—"),
                                    DetailLine("Stock", MoneyFormatter.formatDecimal(row.currentStock) + " " + row.baseUnit),
                                    DetailLine("Status", statusLabel(row.status))
                                )
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                                Text(row.productName, modifier = Modifier.weight(1f))
                                StatusBadge(row.status)
                            }
                        }
                    }
                }
            }
            ReportType.MOVEMENTS -> {
                val rows = state.movementRows
                if (state.isLoading && rows.isEmpty()) {
                    item { LoadingItem() }
                } else if (rows.isEmpty()) {
                    item { ReportEmptyState(hasFilters, onClearFilters) }
                } else {
                    items(rows) { row ->
                        Card(
                            onClick = {
                                detail = row.movementType to listOf(
                                    DetailLine("Dirección", if (row.direction == "IN") "Entrada" else "Salida"),
                                    DetailLine("Total movimientos", row.totalMovements.toString()),
                                    DetailLine("Cantidad total", MoneyFormatter.formatDecimal(row.totalQuantity))
                                )
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                                Text(row.movementType, modifier = Modifier.weight(1f))
                                Text(MoneyFormatter.formatDecimal(row.totalQuantity))
                            }
                        }
                    }
                }
            }
            ReportType.VALUATION -> {
                val rows = state.valuationRows
                // The total summary is placed before the loading and empty checks, so it appears
                // above the cards only when valuation rows exist.
                if (rows.isNotEmpty()) {
                    item {
                        SummaryRow(
                            listOf(SummaryItem("Valor total inventario", MoneyFormatter.formatCents(state.totalValue)))
                        )
                    }
                }
                if (state.isLoading && rows.isEmpty()) {
                    item { LoadingItem() }
                } else if (rows.isEmpty()) {
                    item { ReportEmptyState(hasFilters, onClearFilters) }
                } else {
                    items(rows) { row ->
                        Card(
                            onClick = {
                                detail = row.productName to listOf(
                                    DetailLine("SKU", row.sku ?: "—"),
                                    DetailLine("Stock", MoneyFormatter.formatDecimal(row.currentStock) + " " + row.baseUnit),
                                    DetailLine("Valor estimado", MoneyFormatter.formatCents(row.valuationCents))
                                )
                            },
                            modifier = Modifier.fillMaxWidth()
                        ) {
                            Row(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
                                Text(row.productName, modifier = Modifier.weight(1f))
                                Text(MoneyFormatter.formatCents(row.valuationCents))
                            }
                        }
                    }
                }
            }
        }
    }

    // The filter dialog sends filter actions directly, and its dismiss callback only closes it.
    if (showFilters) {
        FiltersSheet(state, viewModel) { showFilters = false }
    }

    // The stored pair is split into title and lines, and dismissing sets detail back to null.
    detail?.let { (title, lines) ->
        DetailDialog(title, lines) { detail = null }
    }
}

@Composable
private fun LoadingItem() {
    // A centered spinner used as a single list item while a report has no rows and is still
    // loading.
    Box(modifier = Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
        CircularProgressIndicator()
    }
}

@Composable
private fun FiltersSheet(state: ReportState, viewModel: InventoryReportViewModel, onDismiss: () -> Unit) {
    // Each edit inside this dialog is sent to the view model right away. "Aplicar filtros" only
    // closes the dialog, and "Limpiar" clears the filters but leaves the dialog open.
    PosDialog(
        onDismiss = onDismiss,
        title = "Filtros",
        heightFraction = 0.5f,
        footer = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                PosButton(
                    "Limpiar",
                    { viewModel.onAction(Action.ClearFilters) },
                    Modifier.weight(1f),
                    PosButtonVariant.Secondary
                )
                PosButton("Aplicar filtros", onDismiss, Modifier.weight(2f), PosButtonVariant.Primary)
            }
        }
    ) {
        // The column takes the remaining dialog height and scrolls, so the fields stay reachable
        // above the footer at half the screen height.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            // The same type-based choice as FilterRow, except here the two date fields split the
            // row width evenly.
            if (state.type == ReportType.MOVEMENTS) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    PosTextField(
                        state.fromDate,
                        { viewModel.onAction(Action.SetFromDate(it)) },
                        Modifier.weight(1f),
                        "Desde"
                    )
                    PosTextField(
                        state.toDate,
                        { viewModel.onAction(Action.SetToDate(it)) },
                        Modifier.weight(1f),
                        "Hasta"
                    )
                }
            } else {
                CategoryDropdown("Categoría", state.categories, state.categoryId, "Todas") {
                    viewModel.onAction(Action.SelectCategory(it))
                }
                if (state.type == ReportType.STOCK) {
                    PosTextField(
                        state.search,
                        { viewModel.onAction(Action.SetSearch(it)) },
                        Modifier.fillMaxWidth(),
                        "Buscar"
                    )
                }
            }
        }
    }
}

/**
 * Maps the same status codes as StatusBadge to text only. Any unknown code becomes "Agotado", just
 * as the badge's else branch does.
 */
fun statusLabel(status: String): String = when (status) {
    "CRITICAL" -> "Crítico"
    "OK" -> "OK"
    "LOW" -> "Bajo"
    else -> "Agotado"
}
