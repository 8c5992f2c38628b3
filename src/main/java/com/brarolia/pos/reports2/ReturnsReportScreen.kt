/*
 * Draws the returns report screen. When the feature is enabled, it starts the ViewModel, collects
 * its state, passes export effects to an ExportCollector, and turns errors and messages into
 * snackbars. The state's result feeds four headline figures, a bar chart of at most eight reasons
 * and a per-product list. Compact windows get a card list with a date-range sheet and a detail
 * dialog, while wider windows get a filter row and a table. All user input goes back to the
 * ViewModel as intents such as date changes, clearing filters or exporting, so the only
 * screen-local state is which sheet or dialog the mobile layout has open.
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.items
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
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowLayout
import com.brarolia.pos.core.ui.components.ButtonStyle as ButtonVariant
import com.brarolia.pos.core.ui.components.Dialog as PosBottomSheet
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.TableCellFrame as PosCard
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.abc.ReturnsReportViewModel
import org.koin.compose.koinInject
import com.brarolia.pos.core.report.Chart as ChartSpec
import com.brarolia.pos.abc.ReturnsReportViewModel.ReturnsIntent as Intent
import com.brarolia.pos.abc.ReturnsReportViewModel.State as UiState
import com.brarolia.pos.ui.chart.ChartView as ReportChart
import com.brarolia.pos.feature.reports.components.ProLockedContent as ReportLockedPlaceholder
import com.brarolia.pos.feature.reports.components.MetricCard as StatCard
import com.brarolia.pos.feature.reports.components.ExportFormatSelector as ExportButton
import com.brarolia.pos.feature.reports.components.ReportTable
import com.brarolia.pos.feature.reports.components.TableRow
import com.brarolia.pos.feature.reports.components.TableCell
import com.brarolia.pos.reports2.ReportLayout as MobileReportScaffold
import com.brarolia.pos.reports2.FormatSelector as CompactExportButton
import com.brarolia.pos.reports2.ItemsList as KpiGrid
import com.brarolia.pos.reports2.ReportKpi as KpiItem
import com.brarolia.pos.reports2.ReportDetailRow as DetailLine
import com.brarolia.pos.reports2.ReportDetailSheet as DetailDialog

@Composable
fun ReturnsReportScreen(
    enabled: Boolean,
    viewModel: ReturnsReportViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // The early return comes before any state collection or LaunchedEffect, so a disabled screen
    // never dispatches Start and never listens for effects. If enabled later turns true, the
    // effects below enter composition and run then.
    if (!enabled) {
        ReportLockedPlaceholder(
            "Reporte de devoluciones",
            "Mide tu tasa de devolución, qué productos se devuelven más y por qué motivo.",
        )
        return
    }

    // The screen recomposes on every new state, and the same state object is passed down to both
    // layouts.
    val state by viewModel.stateFlow.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, this runs once each time the screen enters composition, so leaving and
    // returning dispatches Start again.
    LaunchedEffect(Unit) {
        viewModel.dispatch(Intent.Start)
    }

    // This collection lives as long as the composition, and `this` is the effect's coroutine scope
    // handed to ExportCollector. The lambda turns only Export effects into an ExportJob built from
    // their format, doc and file name; any other ExportEffect maps to null.
    LaunchedEffect(Unit) {
        viewModel.effects.collect(ExportCollector(this, fileDialogs, snackbarHostState, exporter) { e: ReturnsReportViewModel.ExportEffect ->
            (e as? ReturnsReportViewModel.ExportEffect.Export)?.let { ExportJob(it.format, it.doc, it.fileName) }
        })
    }

    // Show pending error first, then the pending message, acknowledging each one.
    LaunchedEffect(state.error, state.message) {
        // showSnackbar suspends until the snackbar goes away, so DismissError is dispatched only
        // after the user has seen the error. Because the effect is keyed on both fields, a change
        // to either one cancels the running snackbar and starts over with the current values.
        state.error?.let { error ->
            snackbarHostState.showSnackbar(error, duration = SnackbarDuration.Short)
            viewModel.dispatch(Intent.DismissError)
        }
        state.message?.let { message ->
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
            viewModel.dispatch(Intent.DismissMessage)
        }
    }

    // innerPadding keeps the content clear of the snackbar host area.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarHostState) },
    ) { innerPadding ->
        ReturnsReportContent(
            state = state,
            viewModel = viewModel,
            canExport = exporter.isEnabled,
            modifier = Modifier.fillMaxSize().padding(innerPadding),
        )
    }
}

@Composable
private fun ReturnsReportContent(
    state: UiState,
    viewModel: ReturnsReportViewModel,
    canExport: Boolean,
    modifier: Modifier = Modifier,
) {
    // Only the window size class picks the layout, and both layouts get the same state, ViewModel
    // and export flag.
    if (LocalWindowLayout.current.isCompact) {
        ReturnsReportMobile(state, viewModel, canExport, modifier)
    } else {
        ReturnsReportDesktop(state, viewModel, canExport, modifier)
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun ReturnsReportDesktop(
    state: UiState,
    viewModel: ReturnsReportViewModel,
    canExport: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            Text(
                "Devoluciones",
                color = AppPalette.TextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))

            // result is null until a report arrives, so every figure below falls back to 0, 0.0 or
            // an em dash instead of failing.
            val report = state.result
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // weight(1f) lets the cards on each flowed line share that line's width equally.
                StatCard(
                    "Devoluciones",
                    (report?.returnCount ?: 0L).toString(),
                    Modifier.weight(1f),
                )
                StatCard(
                    "Reembolsado",
                    MoneyFormatter.formatCents(report?.refundCents ?: 0L),
                    Modifier.weight(1f),
                )
                StatCard(
                    "Tasa",
                    MoneyFormatter.formatDecimal(report?.returnRatePct ?: 0.0, 1) + "%",
                    Modifier.weight(1f),
                )
                StatCard(
                    "Motivo principal",
                    report?.topReason ?: "\u2014",
                    Modifier.weight(1f),
                )
            }
            Spacer(Modifier.height(12.dp))

            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Every keystroke dispatches SetDateFrom, so the field shows whatever dateFrom the
                // ViewModel holds, not a local draft.
                PosTextField(
                    value = state.dateFrom,
                    onValueChange = { viewModel.dispatch(Intent.SetDateFrom(it)) },
                    modifier = Modifier.width(140.dp),
                    label = "Desde",
                )
                PosTextField(
                    value = state.dateTo,
                    onValueChange = { viewModel.dispatch(Intent.SetDateTo(it)) },
                    modifier = Modifier.width(140.dp),
                    label = "Hasta",
                )
                PosButton(
                    "Limpiar",
                    onClick = { viewModel.dispatch(Intent.ClearFilters) },
                    style = ButtonVariant.Secondary,
                )
                // The weighted spacer takes the leftover width, which pushes the export selector
                // to the end of its line.
                Spacer(Modifier.weight(1f))
                // XLSX and canExport go to the selector, and whatever format it reports is wrapped
                // in an Export intent.
                ExportButton(
                    ExportFormat.XLSX,
                    canExport,
                    onSelect = { viewModel.dispatch(Intent.Export(it)) },
                )
            }
            Spacer(Modifier.height(12.dp))

            // Only the first eight reasons are kept, in list order, so eleven reasons give eight
            // bars. With no reasons the chart and its spacer are skipped.
            val reasons = (report?.byReason ?: emptyList()).take(8)
            if (reasons.isNotEmpty()) {
                ReportChart(
                    ChartSpec.Bars(
                        "Devoluciones por motivo",
                        reasons.map { it.reason },
                        reasons.map { it.count.toDouble() },
                    ),
                    Modifier.fillMaxWidth().height(180.dp),
                )
                Spacer(Modifier.height(8.dp))
            }

            val rows = report?.byProduct ?: emptyList()
            // Each pair is a header and its width weight. The cells below repeat these weights one
            // by one, so any change here must be matched there or the columns will not line up.
            val columns = listOf(
                "Producto" to 2.0f,
                "SKU" to 1.0f,
                "# devol." to 0.9f,
                "Unidades" to 1.0f,
                "Reembolsado" to 1.1f,
                "% total" to 0.9f,
            )
            // weight(1f) gives the table whatever height is left after the title, figures, filters
            // and chart, so it scrolls inside the screen.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                ReportTable(columns, rows.isEmpty()) {
                    // Rows are looked up by index and have no stable key, so items are matched by
                    // position when the list changes.
                    items(rows.size) { index ->
                        val row = rows[index]
                        TableRow {
                            TableCell(row.productName, 2.0f)
                            // A product without a SKU shows an empty cell.
                            TableCell(row.sku ?: "", 1.0f)
                            TableCell(row.returnCount.toString(), 0.9f)
                            TableCell(MoneyFormatter.formatCompact(row.units), 1.0f)
                            TableCell(MoneyFormatter.formatCents(row.refundCents), 1.1f)
                            TableCell(MoneyFormatter.formatDecimal(row.pctOfTotal, 1) + "%", 0.9f)
                        }
                    }
                }
            }
        }
    }
}

@Composable
private fun ReturnsReportMobile(
    state: UiState,
    viewModel: ReturnsReportViewModel,
    canExport: Boolean,
    modifier: Modifier = Modifier,
) {
    // Both flags are remembered here and not kept in the ViewModel, so an open sheet or dialog is
    // lost when this layout leaves composition, for example on a switch to the desktop layout.
    var showDateSheet by remember { mutableStateOf(false) }
    // The pair holds a dialog title and its lines. null means no detail dialog is shown.
    var detail by remember { mutableStateOf<Pair<String, List<DetailLine>>?>(null) }

    val report = state.result
    // The same eight-reason cap as the desktop chart keeps both layouts in step.
    val reasons = (report?.byReason ?: emptyList()).take(8)
    val rows = report?.byProduct ?: emptyList()

    // Export is also turned off while isLoading is true.
    MobileReportScaffold(
        title = "Devoluciones",
        modifier = modifier,
        actions = {
            CompactExportButton(
                ExportFormat.XLSX,
                canExport,
                onSelect = { viewModel.dispatch(Intent.Export(it)) },
                enabled = !state.isLoading,
            )
        },
        header = {
            FilterBar(
                activeCount = 0,
                onClear = { showDateSheet = true },
                filters = emptyList(),
            )
        },
    ) {
        // The refund figure is accented only when refundCents is above zero, so a report with 0
        // cents shows it plain.
        item {
            KpiGrid(
                listOf(
                    KpiItem("Devoluciones", (report?.returnCount ?: 0L).toString()),
                    KpiItem(
                        "Reembolsado",
                        MoneyFormatter.formatCents(report?.refundCents ?: 0L),
                        accent = (report?.refundCents ?: 0L) > 0L,
                    ),
                    KpiItem("Tasa", MoneyFormatter.formatDecimal(report?.returnRatePct ?: 0.0, 1) + "%"),
                    KpiItem("Motivo principal", report?.topReason ?: "\u2014"),
                )
            )
        }
        if (reasons.isNotEmpty()) {
            item {
                PosCard {
                    ReportChart(
                        ChartSpec.Bars(
                            "Devoluciones por motivo",
                            reasons.map { it.reason },
                            reasons.map { it.count.toDouble() },
                        )
                    )
                }
            }
        }
        // The spinner shows only while loading with no rows yet. During a reload, earlier rows
        // stay visible, and the empty text appears only after loading has finished with nothing
        // found.
        if (state.isLoading && rows.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        } else if (rows.isEmpty()) {
            item {
                Text("Sin devoluciones en el rango seleccionado.", modifier = Modifier.padding(24.dp))
            }
        } else {
            // Tapping a card fills detail with the product name and the same five fields as the
            // desktop table, formatted the same way, which opens the dialog below.
            items(rows) { row ->
                PosCard(
                    modifier = Modifier.fillMaxWidth().clickable {
                        detail = row.productName to listOf(
                            DetailLine("SKU", row.sku ?: ""),
                            DetailLine("# devol.", row.returnCount.toString()),
                            DetailLine("Unidades", MoneyFormatter.formatCompact(row.units)),
                            DetailLine("Reembolsado", MoneyFormatter.formatCents(row.refundCents)),
                            DetailLine("% total", MoneyFormatter.formatDecimal(row.pctOfTotal, 1) + "%"),
                        )
                    },
                ) {
                    Text(row.productName, fontWeight = FontWeight.SemiBold)
                    Text(MoneyFormatter.formatCents(row.refundCents))
                }
            }
        }
    }

    // The header's onClear sets this flag, so that callback opens the date sheet and does not
    // clear anything itself.
    if (showDateSheet) {
        ReturnsDateRangeSheet(state, viewModel, onDismiss = { showDateSheet = false })
    }

    // The pair is destructured into title and lines. Closing the dialog resets detail to null,
    // which removes it on the next recomposition.
    detail?.let { (title, lines) ->
        DetailDialog(title, lines, { detail = null })
    }
}

@Composable
private fun ReturnsDateRangeSheet(
    state: UiState,
    viewModel: ReturnsReportViewModel,
    onDismiss: () -> Unit,
) {
    // The sheet has no draft copy of the dates. Both fields dispatch on each change, so the dates
    // already hold their values before Aplicar is pressed, and Aplicar only closes the sheet.
    // Limpiar dispatches ClearFilters and leaves the sheet open.
    PosBottomSheet(
        onDismiss = onDismiss,
        title = "Rango de fechas",
        heightFraction = 0.45f,
        footer = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                PosButton(
                    "Limpiar",
                    onClick = { viewModel.dispatch(Intent.ClearFilters) },
                    modifier = Modifier.weight(1f),
                    style = ButtonVariant.Secondary,
                )
                PosButton(
                    "Aplicar",
                    onClick = onDismiss,
                    modifier = Modifier.weight(2f),
                    style = ButtonVariant.Primary,
                )
            }
        },
    ) {
        // weight(1f) lets the fields fill the sheet's space above the footer.
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            // Equal weights split the row between the two date fields, unlike the fixed 140 dp
            // width used on desktop.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PosTextField(
                    value = state.dateFrom,
                    onValueChange = { viewModel.dispatch(Intent.SetDateFrom(it)) },
                    modifier = Modifier.weight(1f),
                    label = "Desde",
                )
                PosTextField(
                    value = state.dateTo,
                    onValueChange = { viewModel.dispatch(Intent.SetDateTo(it)) },
                    modifier = Modifier.weight(1f),
                    label = "Hasta",
                )
            }
        }
    }
}
