/*
 * Builds the dead-inventory report screen: stock that has gone unsold, how much money is tied up
 * in it, and what share of the total inventory that is. DeadInventoryScreen collects the view
 * model's state and starts it. It also turns Export effects into export jobs and shows state
 * errors and messages as snackbars. It then hands the state to a compact layout or a wide layout,
 * chosen by window size. Both layouts derive the same totals from `state.result`. Every user input
 * goes back to the view model as an Action, so filters and days live in the view model's state.
 * Only sheet visibility and the open detail row are held locally.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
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
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.ui.components.Dialog as AppBottomSheet
import com.brarolia.pos.core.ui.components.PosButton as AppButton
import com.brarolia.pos.core.ui.components.TableCellFrame as AppCard
import com.brarolia.pos.core.ui.components.ButtonStyle as ButtonVariant
import com.brarolia.pos.core.ui.components.SegmentedControl as OptionSelector
import com.brarolia.pos.core.ui.components.EnaroSegmentOption as SelectOption
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalLayoutInfo
import com.brarolia.pos.core.theme.EnaroPalette as AppColors
import com.brarolia.pos.abc.DeadStockViewModel
import com.brarolia.pos.abc.DeadStockViewModel.Action
import org.koin.compose.koinInject
import com.brarolia.pos.abc.DeadStockViewModel.State as UiState
import com.brarolia.pos.ui.chart.ChartView as drawChart
import com.brarolia.pos.feature.reports.components.ProLockedContent as LockedReportPlaceholder
import com.brarolia.pos.feature.reports.components.ReportTable
import com.brarolia.pos.feature.reports.components.TableRow as ReportTableRow
import com.brarolia.pos.feature.reports.components.TableCell as WeightedText
import com.brarolia.pos.feature.reports.components.MetricCard as SelectableBadge
import com.brarolia.pos.feature.reports.components.PeriodSelector as SegmentedSelector
import com.brarolia.pos.feature.reports.components.FilterDropdown as CategoryDropdown
import com.brarolia.pos.feature.reports.components.ExportFormatSelector as ExportButton
import com.brarolia.pos.reports2.ReportActiveFilter as ActiveFilter
import com.brarolia.pos.reports2.ReportLayout as ReportScaffold
import com.brarolia.pos.reports2.FormatSelector as ExportMenuButton
import com.brarolia.pos.reports2.FilterBar as FilterSummaryBar
import com.brarolia.pos.reports2.ItemsList as StatsGrid
import com.brarolia.pos.reports2.ReportKpi as StatItem
import com.brarolia.pos.reports2.EmptyState as EmptyResultsState
import com.brarolia.pos.reports2.ReportDetailSheet as DetailDialog

@Composable
fun DeadInventoryScreen(
    showRetry: Boolean,
    viewModel: DeadStockViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // When `showRetry` is false, the screen shows only the locked placeholder and returns. No
    // state is collected, no Start action is sent, and no effects are collected.
    if (!showRetry) {
        LockedReportPlaceholder(
            "Inventario muerto",
            "Detecta el stock que no se vende y cuánto dinero tienes inmovilizado en él.",
        )
        return
    }

    val state by viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so Start is sent once each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { viewModel.onAction(Action.Start) }

    LaunchedEffect(Unit) {
        // The mapper passes only Export effects on, as an ExportJob built from their format,
        // document and file name. Every other effect maps to null.
        viewModel.effects.collect(ExportCollector(this, fileDialogs, snackbarHostState, exporter) { e: DeadStockViewModel.Effect ->
            (e as? DeadStockViewModel.Effect.Export)?.let { ExportJob(it.format, it.doc, it.fileName) }
        })
    }

    // Keyed on both values, so the effect restarts whenever either changes. `showSnackbar`
    // suspends until the snackbar closes, and only then is the matching Dismiss action sent. If
    // both are set, the error is shown first and the message waits behind it.
    LaunchedEffect(state.error, state.message) {
        state.error?.let {
            snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Short)
            viewModel.onAction(Action.DismissError)
        }
        state.message?.let {
            snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Short)
            viewModel.onAction(Action.DismissMessage)
        }
    }

    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { padding ->
        DeadInventoryContent(
            state,
            viewModel,
            exporter.isEnabled,
            Modifier.fillMaxSize().padding(padding),
        )
    }
}

@Composable
private fun DeadInventoryContent(
    state: UiState,
    viewModel: DeadStockViewModel,
    exportEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Compact screens get the list with a filter sheet, wide screens the full table
    if (LocalLayoutInfo.current.isCompact) {
        DeadInventoryCompact(state, viewModel, exportEnabled, modifier)
    } else {
        DeadInventoryWide(state, viewModel, exportEnabled, modifier)
    }
}

@Composable
private fun DeadInventoryWide(
    state: UiState,
    viewModel: DeadStockViewModel,
    exportEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        Column(modifier = Modifier.fillMaxSize().padding(20.dp)) {
            Text(
                "Inventario muerto",
                color = AppColors.textPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            DeadInventoryStats(state)
            Spacer(Modifier.height(12.dp))
            DeadInventoryFilters(state, viewModel, exportEnabled)
            Spacer(Modifier.height(12.dp))

            // A missing result and an empty result both become an empty list. Charts and tables
            // below then need no null checks.
            val rows = state.result?.rows.orEmpty()
            if (rows.isNotEmpty()) {
                // The chart uses the first ten rows in the order the result already holds them.
                // Cents are converted to Double for the bar values.
                drawChart(
                    Chart.Bars(
                        "Top productos por valor inmovilizado",
                        rows.take(10).map { it.productName },
                        rows.take(10).map { it.immobilizedValueCents.toDouble() },
                        true,
                        true,
                    ),
                    Modifier.fillMaxWidth().height(180.dp),
                )
                Spacer(Modifier.height(8.dp))
            }

            val headers = listOf(
                "Producto" to 2.0f,
                "SKU" to 1.0f,
                "Categoría" to 1.0f,
                "Stock" to 0.8f,
                "Costo" to 1.0f,
                "Valor" to 1.1f,
                "Ult. venta" to 1.1f,
                "Días" to 0.8f,
            )
            // `weight(1f)` gives the table whatever height remains after the title, stats, filters
            // and optional chart, so only the table scrolls.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The second argument is true for an empty list. This covers both no data and no
                // matches.
                ReportTable(headers, rows.isEmpty()) {
                    items(rows.size) { index ->
                        val row = rows[index]
                        ReportTableRow {
                            WeightedText(row.productName, 2.0f)
                            // A null SKU shows as an empty cell here, while the detail sheet shows
                            // "—" for the same case.
                            WeightedText(row.sku ?: "", 1.0f)
                            WeightedText(row.categoryName ?: "—", 1.0f)
                            WeightedText(formatQuantity(row.currentStock), 0.8f)
                            WeightedText(formatMoney(row.lastCostCents), 1.0f)
                            WeightedText(formatMoney(row.immobilizedValueCents), 1.1f)
                            // Only the first ten characters of `lastSaleAt` are shown. A product
                            // with no recorded sale shows "Nunca".
                            WeightedText(row.lastSaleAt?.take(10) ?: "Nunca", 1.1f)
                            WeightedText(row.daysSinceLastSale?.toString() ?: "—", 0.8f)
                        }
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DeadInventoryStats(state: UiState) {
    val result = state.result
    // The immobilized total is the sum of the row values in cents. For example, 25,000 out of a
    // 100,000 inventory gives 25,000 / 100,000 × 100 = 25.0. A missing result or a zero total
    // skips the division and shows 0.0.
    val totalDeadValue = result?.rows?.sumOf { it.immobilizedValueCents } ?: 0L
    val pctOfInventory = if (result != null && result.totalInventoryValueCents > 0L) {
        totalDeadValue.toDouble() / result.totalInventoryValueCents * 100.0
    } else {
        0.0
    }

    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SelectableBadge(
            "Sin movimiento",
            (result?.rows?.size ?: 0).toString(),
            Modifier.weight(1f),
        )
        // The fourth argument is true only when some value is tied up, so a zero total is not set
        // apart.
        SelectableBadge(
            "Valor inmovilizado",
            formatMoney(totalDeadValue),
            Modifier.weight(1f),
            totalDeadValue > 0L,
        )
        SelectableBadge(
            "% del inventario",
            "${formatDecimal(pctOfInventory, 1)}%",
            Modifier.weight(1f),
        )
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DeadInventoryFilters(
    state: UiState,
    viewModel: DeadStockViewModel,
    exportEnabled: Boolean,
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The labels are built from `dayOptions` in the same order. A selected index therefore
        // maps straight back to its day count in the callback.
        val dayLabels = viewModel.dayOptions.map { "$it días" }
        // `indexOf` returns -1 when `state.days` is not one of the options. Coercing it to 0 makes
        // the selector mark the first option instead.
        val selectedDayIndex = viewModel.dayOptions.indexOf(state.days).coerceAtLeast(0)
        SegmentedSelector(dayLabels, selectedDayIndex, { index ->
            viewModel.onAction(Action.SetDays(viewModel.dayOptions[index]))
        })
        // The category choice is sent as SetCategory. It is applied at once through the view
        // model, since there is no local draft.
        CategoryDropdown("Categoría", state.categories, state.categoryId, "Todas", { categoryId ->
            viewModel.onAction(Action.SetCategory(categoryId))
        })
        AppButton("Limpiar", { viewModel.onAction(Action.ClearFilters) }, style = ButtonVariant.Secondary)
        // The weighted spacer pushes the export button to the end of its row when the items share
        // a line.
        Spacer(Modifier.weight(1f))
        ExportButton(ExportFormat.XLSX, exportEnabled, { format ->
            viewModel.onAction(Action.Export(format))
        })
    }
}

@Composable
private fun DeadInventoryCompact(
    state: UiState,
    viewModel: DeadStockViewModel,
    exportEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // These two values are the only local state. `filtersOpen` shows the filter sheet, and
    // `detail` holds the title and rows of the open product dialog, or null when none is open.
    var filtersOpen by remember { mutableStateOf(false) }
    var detail by remember { mutableStateOf<Pair<String, List<ReportDetailRow>>?>(null) }

    val result = state.result
    val rows = result?.rows.orEmpty()
    // The totals repeat the arithmetic in DeadInventoryStats, so the compact and wide layouts show
    // the same figures for the same state.
    val totalDeadValue = rows.sumOf { it.immobilizedValueCents }
    val pctOfInventory = if (result != null && result.totalInventoryValueCents > 0L) {
        totalDeadValue.toDouble() / result.totalInventoryValueCents * 100.0
    } else {
        0.0
    }

    // Only the category counts as an active filter; the day choice is not listed. If the id is not
    // found in `state.categories`, the chip falls back to the label "Categoría". Removing the chip
    // sends SetCategory(null), which leaves the days unchanged, unlike ClearFilters.
    val activeFilters = buildList {
        state.categoryId?.let { categoryId ->
            val categoryName = state.categories.firstOrNull { it.id == categoryId }?.name ?: "Categoría"
            add(ActiveFilter(categoryName) { viewModel.onAction(Action.SetCategory(null)) })
        }
    }
    val hasFilters = activeFilters.isNotEmpty()
    val onClearFilters = { viewModel.onAction(Action.ClearFilters) }

    // The header shows the days selector and a summary bar. The bar's count comes from
    // `activeFilters`, and tapping it opens the filter sheet.
    ReportScaffold(
        "Inventario muerto",
        modifier,
        actions = {
            ExportMenuButton(
                ExportFormat.XLSX,
                exportEnabled,
                { format -> viewModel.onAction(Action.Export(format)) },
                !state.isLoading,
            )
        },
        header = {
            val dayOptions = viewModel.dayOptions.map { days -> SelectOption(days, "$days días") }
            OptionSelector(dayOptions, state.days, { days -> viewModel.onAction(Action.SetDays(days)) })
            FilterSummaryBar(activeFilters.size, { filtersOpen = true }, activeFilters)
        },
    ) {
        // The stats card is always the first item, so totals stay visible above the loading, empty
        // or list states.
        item {
            StatsGrid(
                listOf(
                    StatItem("Sin movimiento", rows.size.toString()),
                    StatItem("Valor inmovilizado", formatMoney(totalDeadValue), accent = totalDeadValue > 0L),
                    StatItem("% del inventario", "${formatDecimal(pctOfInventory, 1)}%"),
                ),
            )
        }
        if (rows.isNotEmpty()) {
            item {
                AppCard {
                    drawChart(
                        Chart.Bars(
                            "Top por valor inmovilizado",
                            rows.take(10).map { it.productName },
                            rows.take(10).map { it.immobilizedValueCents.toDouble() },
                            true,
                            true,
                        ),
                    )
                }
            }
        }
        // The spinner appears only while loading with no rows. A reload that already has rows
        // keeps showing the old list instead of replacing it with a spinner.
        if (state.isLoading && rows.isEmpty()) {
            item {
                Box(
                    modifier = Modifier.fillMaxWidth().padding(32.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
        } else if (rows.isEmpty()) {
            // The empty state receives `hasFilters`, so it can tell "no data" apart from "no
            // matches" and offer ClearFilters.
            item { EmptyResultsState(hasFilters, onClearFilters) }
        } else {
            items(rows) { row ->
                AppCard(
                    modifier = Modifier.fillMaxWidth().clickable {
                        detail = row.productName to listOf(
                            ReportDetailRow("SKU", row.sku ?: "—"),
                            ReportDetailRow("Categoría", row.categoryName ?: "—"),
                            ReportDetailRow("Stock", formatQuantity(row.currentStock)),
                            ReportDetailRow("Costo", formatMoney(row.lastCostCents)),
                            ReportDetailRow("Valor", formatMoney(row.immobilizedValueCents)),
                            ReportDetailRow("Ult. venta", row.lastSaleAt?.take(10) ?: "Nunca"),
                            ReportDetailRow("Días", row.daysSinceLastSale?.toString() ?: "—"),
                        )
                    },
                ) {
                    Column {
                        Text(row.productName)
                        Text(formatMoney(row.immobilizedValueCents))
                    }
                }
            }
        }
    }

    // Closing the sheet by dismissal or with "Aplicar filtros" resets `filtersOpen` through
    // `onDismiss`.
    if (filtersOpen) {
        DeadInventoryFiltersSheet(state, viewModel, onDismiss = { filtersOpen = false })
    }

    // Dismissing the dialog sets `detail` back to null, which removes it from composition.
    detail?.let { (title, detailRows) ->
        DetailDialog(title, detailRows, { detail = null })
    }
}

@Composable
private fun DeadInventoryFiltersSheet(
    state: UiState,
    viewModel: DeadStockViewModel,
    onDismiss: () -> Unit,
) {
    // Filter changes already reach the view model as they are made. "Aplicar filtros" therefore
    // only closes the sheet, and "Limpiar" clears the filters while leaving the sheet open.
    AppBottomSheet(
        onDismiss,
        title = "Filtros",
        heightFraction = 0.4f,
        footer = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                AppButton(
                    "Limpiar",
                    { viewModel.onAction(Action.ClearFilters) },
                    Modifier.weight(1f),
                    ButtonVariant.Secondary,
                )
                AppButton(
                    "Aplicar filtros",
                    onDismiss,
                    Modifier.weight(2f),
                    ButtonVariant.Primary,
                )
            }
        },
    ) {
        // `weight(1f)` lets the body fill the sheet between title and footer. `verticalScroll`
        // keeps it usable when the 0.4 height fraction is too short for its contents.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            CategoryDropdown("Categoría", state.categories, state.categoryId, "Todas", { categoryId ->
                viewModel.onAction(Action.SetCategory(categoryId))
            })
        }
    }
}
