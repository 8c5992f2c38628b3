/*
 * Renders the sales-by-unit-of-measure report as a Compose screen driven by UnitSalesViewModel:
 * the UI reads its state flow and sends every user action back as an Intent through dispatch.
 * UnitSalesScreen first checks the unlock flag, then starts the view model once, collects its
 * export effects, and turns pending message and error strings into snackbars before acknowledging
 * them. The content then branches on the window size class: wide screens get a header with KPI
 * cards, date filters, a bar chart and a weighted table, while compact screens get a lazy list
 * with a date range sheet and a per-unit detail sheet.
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.ui.components.Dialog as AppBottomSheet
import com.brarolia.pos.core.ui.components.PosButton as AppButton
import com.brarolia.pos.core.ui.components.TableCellFrame as AppCard
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosTextField as DateField
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalScreenInfo
import com.brarolia.pos.core.theme.EnaroPalette as AppColors
import com.brarolia.pos.reports.UnitSalesRow
import com.brarolia.pos.abc.UnitSalesViewModel
import org.koin.compose.koinInject
import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.Chart as ChartData
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.ui.chart.ChartView as ReportChart
import com.brarolia.pos.feature.reports.components.ProLockedContent as LockedReport
import com.brarolia.pos.feature.reports.components.MetricCard as KpiCard
import com.brarolia.pos.feature.reports.components.ExportFormatSelector as ExportButton
import com.brarolia.pos.feature.reports.components.ReportTable
import com.brarolia.pos.feature.reports.components.TableRow as ReportTableRow
import com.brarolia.pos.feature.reports.components.TableCell
import com.brarolia.pos.feature.reports.components.EmptyState as ReportEmptyItem
import com.brarolia.pos.reports2.ReportLayout as CompactReportLayout
import com.brarolia.pos.reports2.FormatSelector as CompactExportButton
import com.brarolia.pos.reports2.ItemsList as KpiGrid
import com.brarolia.pos.reports2.ReportKpi as KpiItem
import com.brarolia.pos.reports2.ReportDetailRow as DetailRow
import com.brarolia.pos.reports2.ReportDetailSheet as DrillDownSheet
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.ui.Alignment

/**
 * Ranking de venta por UNIDAD DE MEDIDA.
 *
 * Muestra todas las unidades que aparecen en las ventas del periodo,
 * con cantidad, renglones, ingreso y participación %.
 */
@Composable
fun UnitSalesScreen(
    isUnlocked: Boolean,
    viewModel: UnitSalesViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // When locked, only the locked placeholder is shown and the function returns, so Start is
    // never dispatched and no effects are collected, although the default arguments have already
    // resolved the view model, file dialogs and exporter.
    if (!isUnlocked) {
        LockedReport(
            title = "Venta por unidad",
            description = "Mira cuánto vendes en cada unidad de medida: pieza, paquete, caja, kilo, metro…",
        )
        return
    }
    // Every read of state below recomposes when the view model's state flow emits.
    val state by viewModel.state.collectAsState()
    // The snackbar host state is remembered so the same queue survives recomposition and is shared
    // by the effect below and the Scaffold.
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so Start is dispatched once each time this screen enters the composition, not
    // on every recomposition.
    LaunchedEffect(Unit) {
        viewModel.dispatch(UnitSalesViewModel.Intent.Start)
    }

    LaunchedEffect(Unit) {
        // The mapping lambda turns only Export effects into an ExportJob carrying their format,
        // document and file name; any other ExportEffect subtype maps to null.
        viewModel.effects.collect(ExportCollector(this, fileDialogs, snackbarHostState, exporter) { e: UnitSalesViewModel.ExportEffect ->
            (e as? UnitSalesViewModel.ExportEffect.Export)?.let { ExportJob(it.format, it.doc, it.fileName) }
        })
    }

    // Muestra el mensaje y luego el error pendientes, y avisa al view model de que ya se vieron.
    LaunchedEffect(state.message, state.error) {
        state.message?.let { message ->
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
            viewModel.dispatch(UnitSalesViewModel.Intent.DismissMessage)
        }
        // showSnackbar suspends until the snackbar closes, so the error waits for the message to
        // finish; if either key changes meanwhile, the effect is cancelled and restarts with the
        // new values.
        state.error?.let { error ->
            snackbarHostState.showSnackbar(error, duration = SnackbarDuration.Short)
            viewModel.dispatch(UnitSalesViewModel.Intent.DismissError)
        }
    }

    // The Scaffold's inner padding is applied through the modifier so content does not sit under
    // the snackbar host area.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        UnitSalesRowsTableContent(
            state = state,
            viewModel = viewModel,
            canExport = exporter.isEnabled,
            modifier = Modifier.fillMaxSize().padding(padding),
        )
    }
}

/**
 * Receives the Scaffold padding inside its modifier and hands the same state, view model and
 * export flag to whichever layout it picks.
 */
@Composable
private fun UnitSalesRowsTableContent(
    state: UnitSalesViewModel.State,
    viewModel: UnitSalesViewModel,
    canExport: Boolean,
    modifier: Modifier = Modifier,
) {
    // Pantallas compactas usan la lista con hoja de filtros; las amplias, la tabla completa.
    if (LocalScreenInfo.current.isCompact) {
        UnitSalesCompact(state, viewModel, canExport, modifier)
    } else {
        UnitSalesDetails(state, viewModel, canExport, modifier)
    }
}

/**
 * Wide layout: a fixed header, KPI row and filter row stacked above a table that fills the
 * remaining height.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun UnitSalesDetails(
    state: UnitSalesViewModel.State,
    viewModel: UnitSalesViewModel,
    canExport: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(modifier = modifier) {
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            Text(
                text = "Venta por unidad de medida",
                color = AppColors.TextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(12.dp))
            // result is null until the first report arrives, so every KPI below falls back to a
            // dash, zero cents or a count of zero.
            val report = state.result
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each card takes weight 1f, so the three share a line equally when they fit and
                // otherwise wrap within the FlowRow.
                KpiCard("Unidad top", report?.topUnit ?: "—", Modifier.weight(1f))
                KpiCard("Ingreso total", formatMoney(report?.totalRevenueCents ?: 0L), Modifier.weight(1f))
                KpiCard("Unidades distintas", (report?.rows?.size ?: 0).toString(), Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each edit dispatches SetDateFrom or SetDateTo at once; there is no separate
                // apply step in this layout.
                DateField(
                    value = state.dateFrom,
                    onValueChange = { viewModel.dispatch(UnitSalesViewModel.Intent.SetDateFrom(it)) },
                    modifier = Modifier.width(140.dp),
                    label = "Desde",
                )
                DateField(
                    value = state.dateTo,
                    onValueChange = { viewModel.dispatch(UnitSalesViewModel.Intent.SetDateTo(it)) },
                    modifier = Modifier.width(140.dp),
                    label = "Hasta",
                )
                AppButton(
                    text = "Limpiar",
                    onClick = { viewModel.dispatch(UnitSalesViewModel.Intent.ClearFilters) },
                    style = ButtonStyle.Secondary,
                )
                // The weighted spacer pushes the export selector to the end of its line in the
                // FlowRow.
                Spacer(Modifier.weight(1f))
                // Exports offer XLSX here, and the chosen format goes back to the view model as an
                // Export intent, whose result arrives through the effects collected above.
                ExportButton(ExportFormat.XLSX, canExport) { format ->
                    viewModel.dispatch(UnitSalesViewModel.Intent.Export(format))
                }
            }
            Spacer(Modifier.height(12.dp))
            // orEmpty lets a missing result behave like a report with no rows for the chart, the
            // table and its empty flag.
            val rows = report?.rows.orEmpty()
            if (rows.isNotEmpty()) {
                // The chart plots only the first eight rows in the order the view model supplies;
                // for example, with 12 units it shows eight bars while the table lists all 12.
                ReportChart(
                    ChartData.Bars(
                        "Ingreso por unidad",
                        rows.take(8).map { it.unit },
                        rows.take(8).map { it.revenueCents.toDouble() },
                    ),
                    Modifier.fillMaxWidth().height(180.dp),
                )
                Spacer(Modifier.height(8.dp))
            }
            // These weights must match the weights passed to each TableCell below, or headers and
            // cells will not line up.
            val columns = listOf(
                "Unidad" to 1.5f,
                "Cantidad" to 1.0f,
                "Renglones" to 1.0f,
                "Ingreso" to 1.0f,
                "% total" to 1.0f,
            )
            // weight(1f) gives the table only the height left after the header, filters and chart,
            // so its rows scroll inside that area.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                ReportTable(columns, rows.isEmpty()) {
                    items(rows.size) { index ->
                        val row = rows[index]
                        ReportTableRow {
                            TableCell(row.unit, 1.5f)
                            TableCell(formatQuantity(row.qtySold), 1.0f)
                            TableCell(row.lineCount.toString(), 1.0f)
                            TableCell(formatMoney(row.revenueCents), 1.0f)
                            // The share is formatted with formatDecimal using 1 as its second
                            // argument, and the percent sign is appended afterwards.
                            TableCell(formatDecimal(row.pctOfTotal, 1) + "%", 1.0f)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Compact layout: a scrolling list with the same KPIs and chart, plus two bottom sheets controlled
 * by local state.
 */
@Composable
private fun UnitSalesCompact(
    state: UnitSalesViewModel.State,
    viewModel: UnitSalesViewModel,
    canExport: Boolean,
    modifier: Modifier = Modifier,
) {
    // Plain remember keeps these flags across recomposition only; the open sheets are not saved
    // across a configuration change.
    var showFilters by remember { mutableStateOf(false) }
    // Holds the selected unit's title and its detail rows; non-null means the detail sheet is
    // open.
    var drillDown by remember { mutableStateOf<Pair<String, List<DetailRow>>?>(null) }
    val report = state.result
    val rows: List<UnitSalesRow> = report?.rows.orEmpty()

    // The export action receives !state.isLoading as its fourth argument alongside the format, the
    // export flag and the dispatch callback.
    CompactReportLayout(
        title = "Venta por unidad",
        modifier = modifier,
        actions = {
            CompactExportButton(
                ExportFormat.XLSX,
                canExport,
                { format -> viewModel.dispatch(UnitSalesViewModel.Intent.Export(format)) },
                !state.isLoading,
            )
        },
        header = {
            FilterBar(
                activeCount = 0,
                onClear = { showFilters = true },
                filters = emptyList(),
            )
        },
    ) {
        // Same three KPIs as the wide layout, with the same fallbacks while result is null.
        item {
            KpiGrid(
                listOf(
                    KpiItem("Unidad top", report?.topUnit ?: "—"),
                    KpiItem("Ingreso total", formatMoney(report?.totalRevenueCents ?: 0L)),
                    KpiItem("Unidades distintas", (report?.rows?.size ?: 0).toString()),
                ),
            )
        }
        if (rows.isNotEmpty()) {
            item {
                AppCard {
                    ReportChart(
                        ChartData.Bars(
                            "Ingreso por unidad",
                            rows.take(8).map { it.unit },
                            rows.take(8).map { it.revenueCents.toDouble() },
                        ),
                    )
                }
            }
        }
        // The spinner shows only while loading with no rows; during a reload that already has
        // rows, the old rows stay visible instead.
        if (state.isLoading && rows.isEmpty()) {
            item { ReportLoadingItem() }
        } else if (rows.isEmpty()) {
            item { ReportEmptyItem() }
        } else {
            // Tapping a row builds the four detail values from that row and opens the detail sheet
            // titled with its unit.
            items(rows) { row ->
                CompactListRow(
                    title = row.unit,
                    value = formatMoney(row.revenueCents),
                    onClick = {
                        drillDown = row.unit to listOf(
                            DetailRow("Cantidad", formatQuantity(row.qtySold)),
                            DetailRow("Renglones", row.lineCount.toString()),
                            DetailRow("Ingreso", formatMoney(row.revenueCents)),
                            DetailRow("% total", formatDecimal(row.pctOfTotal, 1) + "%"),
                        )
                    },
                )
            }
        }
    }

    // The date range sheet is opened by the filter bar's onClear callback and closed by its
    // dismiss or Aplicar button.
    if (showFilters) {
        UnitSalesDateRangeSheet(state, viewModel, onDismiss = { showFilters = false })
    }

    // Dismissing the sheet clears drillDown, which removes the sheet on the next recomposition.
    drillDown?.let { (title, details) ->
        DrillDownSheet(title, details, onDismiss = { drillDown = null })
    }
}

/**
 * Bottom sheet with the same two date fields as the wide layout, each dispatching its change
 * immediately.
 */
@Composable
private fun UnitSalesDateRangeSheet(
    state: UnitSalesViewModel.State,
    viewModel: UnitSalesViewModel,
    onDismiss: () -> Unit,
) {
    AppBottomSheet(
        onDismiss = onDismiss,
        title = "Rango de fechas",
        heightFraction = 0.45f,
        footer = {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Limpiar dispatches ClearFilters but leaves the sheet open, so the cleared dates
                // show in the fields.
                AppButton(
                    text = "Limpiar",
                    onClick = { viewModel.dispatch(UnitSalesViewModel.Intent.ClearFilters) },
                    modifier = Modifier.weight(1f),
                    style = ButtonStyle.Secondary,
                )
                // Aplicar only closes the sheet, because every date edit was already sent to the
                // view model as it was typed.
                AppButton(
                    text = "Aplicar",
                    onClick = onDismiss,
                    modifier = Modifier.weight(2f),
                    style = ButtonStyle.Primary,
                )
            }
        },
    ) {
        Column(
            modifier = Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                DateField(
                    value = state.dateFrom,
                    onValueChange = { viewModel.dispatch(UnitSalesViewModel.Intent.SetDateFrom(it)) },
                    modifier = Modifier.weight(1f),
                    label = "Desde",
                )
                DateField(
                    value = state.dateTo,
                    onValueChange = { viewModel.dispatch(UnitSalesViewModel.Intent.SetDateTo(it)) },
                    modifier = Modifier.weight(1f),
                    label = "Hasta",
                )
            }
        }
    }
}

/**
 * The whole list item is clickable, with the unit as headline and the formatted revenue
 * underneath.
 */
@Composable
private fun CompactListRow(title: String, value: String, onClick: () -> Unit) {
    ListItem(headlineContent = { Text(title) }, supportingContent = { Text(value) }, modifier = Modifier.clickable(onClick = onClick))
}

/**
 * A full-width, padded box centres the spinner within its list slot.
 */
@Composable
private fun ReportLoadingItem() {
    Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
}
