/*
 * Renders a discounts and promotions report screen with Compose. DiscountContent gates access,
 * starts the view model, turns its export effects into export jobs and shows queued errors and
 * messages as snackbars. DiscountBody then picks a wide or compact layout by window size. Both
 * layouts read the same state (result, dateFrom, dateTo, isLoading) and send filter and export
 * changes back as ReportAction values through viewModel.onAction. The compact layout also keeps
 * local UI state for the date dialog and the tapped row's detail sheet.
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
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.Dialog
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.SearchBar as SearchBarWithPlaceholder
import com.brarolia.pos.core.ui.components.TableCellFrame as SectionCard
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.abc.DiscountReportViewModel


import org.koin.compose.koinInject
import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import com.brarolia.pos.ui.chart.ChartView as drawChart
import com.brarolia.pos.feature.reports.components.ProLockedContent as ReportIntro
import com.brarolia.pos.feature.reports.components.MetricCard as ReportKpi
import com.brarolia.pos.feature.reports.components.ExportFormatSelector as ExportButtons
import com.brarolia.pos.feature.reports.components.ReportTable
import com.brarolia.pos.feature.reports.components.TableRow
import com.brarolia.pos.feature.reports.components.TableCell
import com.brarolia.pos.feature.reports.components.EmptyState as EmptyReportMessage
import com.brarolia.pos.reports2.ReportDetailRow as DetailField
import com.brarolia.pos.reports2.ReportLayout as CompactReportLayout
import com.brarolia.pos.reports2.FormatSelector as CompactExportButton
import com.brarolia.pos.reports2.FilterBar as FilterSummaryBar
import com.brarolia.pos.reports2.ItemsList as KpiGrid
import com.brarolia.pos.reports2.ReportKpi as KpiItem
import com.brarolia.pos.reports2.ReportDetailSheet as DetailDialog

/**
 * Entry composable for the report. The Koin defaults are resolved at the call, before canAccess is
 * checked, so a locked user still gets an injected view model, but Start is never sent to it.
 */
@Composable
fun DiscountContent(
    canAccess: Boolean,
    viewModel: DiscountReportViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    if (!canAccess) {
        ReportIntro(
            "Descuentos y promociones",
            "Mide cuánto descuentas, en qué promociones y qué tanto de tus ventas llevan descuento.",
        )
        // Returning here skips state collection, every effect and the Scaffold, so a locked screen
        // neither loads data nor exports.
        return
    }
    // collectAsState recomposes this screen on each new uiState value, and the layouts below read
    // only this snapshot.
    val state by viewModel.uiState.collectAsState()
    val snackbarState = remember { SnackbarHostState() }
    // LaunchedEffect(Unit) runs once each time this screen enters composition, so Start is sent
    // again if the screen leaves and comes back.
    LaunchedEffect(Unit) { viewModel.onAction(DiscountReportViewModel.ReportAction.Start) }
    LaunchedEffect(Unit) {
        // Effects are collected for as long as the screen is in composition. The mapping lambda
        // turns an Export effect into an ExportJob with its format, document and file name, and
        // yields null for any other effect. ExportCollector receives this coroutine scope, the
        // file dialogs, the snackbar state and the exporter.
        viewModel.effects.collect(ExportCollector(this, fileDialogs, snackbarState, exporter) { e: DiscountReportViewModel.ReportEffect ->
            (e as? DiscountReportViewModel.ReportEffect.Export)?.let { ExportJob(it.format, it.doc, it.fileName) }
        })
    }
    // Shows the pending error first, then the pending message, dismissing each after it is shown
    LaunchedEffect(state.error, state.message) {
        // showSnackbar suspends until the snackbar is dismissed or times out, so the dismiss
        // action is sent only after the user has seen the text. If either key changes meanwhile,
        // the effect restarts and the suspended call is cancelled.
        state.error?.let { message ->
            snackbarState.showSnackbar(message, duration = SnackbarDuration.Short)
            viewModel.onAction(DiscountReportViewModel.ReportAction.DismissError)
        }
        state.message?.let { message ->
            snackbarState.showSnackbar(message, duration = SnackbarDuration.Short)
            viewModel.onAction(DiscountReportViewModel.ReportAction.DismissMessage)
        }
    }
    // The Scaffold's inner padding goes to the body, and exporter.isEnabled is passed on as the
    // flag that enables PDF export in both layouts.
    Scaffold(
        snackbarHost = { SnackbarHost(snackbarState) },
    ) { padding ->
        DiscountBody(state, viewModel, exporter.isEnabled, Modifier.fillMaxSize().padding(padding))
    }
}

/**
 * When the size class changes, one layout leaves composition. The compact layout then loses its
 * remembered dialog and detail state.
 */
@Composable
private fun DiscountBody(
    state: DiscountReportViewModel.State,
    viewModel: DiscountReportViewModel,
    pdfEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    if (LocalWindowSizeClass.current.isCompact) {
        DiscountCompactLayout(state, viewModel, pdfEnabled, modifier)
    } else {
        DiscountWideLayout(state, viewModel, pdfEnabled, modifier)
    }
}

/**
 * Stacks a title, KPI cards, date filters with export, an optional bar chart and a table that
 * takes the remaining height.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun DiscountWideLayout(
    state: DiscountReportViewModel.State,
    viewModel: DiscountReportViewModel,
    pdfEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    Box(modifier) {
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            Text(
                "Descuentos y promociones",
                color = PosPalette.Carbon,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold,
            )
            Spacer(Modifier.height(12.dp))
            // result is null before the first load, so each KPI falls back to zero cents, a count
            // of 0, 0.0% or a dash.
            val result = state.result
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Weight 1 on each card splits each FlowRow line evenly among the cards that share
                // it.
                ReportKpi(
                    "Total descontado",
                    MoneyFormatter.formatCents(result?.totalDiscountCents ?: 0L),
                    Modifier.weight(1f),
                )
                ReportKpi(
                    "Ventas c/desc.",
                    (result?.salesWithDiscount ?: 0L).toString(),
                    Modifier.weight(1f),
                )
                // The percentage is formatted to one decimal place, and the percent sign is
                // appended here rather than by the formatter.
                ReportKpi(
                    "% de ventas",
                    MoneyFormatter.formatDecimal(result?.pctSalesWithDiscount ?: 0.0, 1) + "%",
                    Modifier.weight(1f),
                )
                ReportKpi("Promo más usada", result?.topPromoName ?: "—", Modifier.weight(1f))
            }
            Spacer(Modifier.height(12.dp))
            FlowRow(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Each text change sends the whole field text as SetDateFrom, and the next field
                // does the same with SetDateTo. What counts as a valid date is left to the view
                // model.
                SearchBarWithPlaceholder(
                    state.dateFrom,
                    { viewModel.onAction(DiscountReportViewModel.ReportAction.SetDateFrom(it)) },
                    Modifier.width(140.dp),
                    "Desde",
                )
                SearchBarWithPlaceholder(
                    state.dateTo,
                    { viewModel.onAction(DiscountReportViewModel.ReportAction.SetDateTo(it)) },
                    Modifier.width(140.dp),
                    "Hasta",
                )
                PosButton(
                    "Limpiar",
                    { viewModel.onAction(DiscountReportViewModel.ReportAction.ClearFilters) },
                    style = ButtonStyle.Secondary,
                )
                // The weighted spacer pushes the export selector to the far end of its line.
                Spacer(Modifier.weight(1f))
                // The selector gets XLSX and the PDF flag, and the format it reports back becomes
                // an Export action.
                ExportButtons(ExportFormat.XLSX, pdfEnabled, {
                    viewModel.onAction(DiscountReportViewModel.ReportAction.Export(it))
                })
            }
            Spacer(Modifier.height(12.dp))
            // An empty list stands in for a missing result, so the chart and table code below
            // needs no null checks.
            val rows = result?.rows ?: emptyList()
            if (rows.isNotEmpty()) {
                // The chart is built only when there are rows. take(10) keeps the first ten rows
                // in result order, so with 14 promotions, rows 11 to 14 appear only in the table.
                // Labels and values come from the same ten rows, so they stay paired by index.
                drawChart(
                    Chart.Bars(
                        "Descuento por promoción",
                        rows.take(10).map { it.promoName },
                        rows.take(10).map { it.discountCents.toDouble() },
                        true,
                        true,
                    ),
                    Modifier.fillMaxWidth().height(180.dp),
                )
                Spacer(Modifier.height(8.dp))
            }
            // These weights (2, 1, 1, 1.2, 0.9) must match the TableCell weights below, or headers
            // and cells will not line up.
            val headers = listOf(
                "Promoción" to 2f,
                "# aplic." to 1f,
                "Unidades" to 1f,
                "Descontado" to 1.2f,
                "% total" to 0.9f,
            )
            // weight(1f) gives the table whatever height is left after the title, KPIs, filters
            // and chart.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                ReportTable(headers, rows.isEmpty()) {
                    // Rows are emitted by index without a key, so list items are matched by
                    // position across updates.
                    items(rows.size) { index ->
                        val row = rows[index]
                        TableRow {
                            TableCell(row.promoName, 2f)
                            TableCell(row.applications.toString(), 1f)
                            TableCell(MoneyFormatter.formatCompact(row.units), 1f)
                            TableCell(MoneyFormatter.formatCents(row.discountCents), 1.2f)
                            TableCell(MoneyFormatter.formatDecimal(row.pctOfTotal, 1) + "%", 0.9f)
                        }
                    }
                }
            }
        }
    }
}

/**
 * Compact variant built as a lazy list. Filters move into a dialog and each row opens a detail
 * sheet instead of showing every column.
 */
@Composable
private fun DiscountCompactLayout(
    state: DiscountReportViewModel.State,
    viewModel: DiscountReportViewModel,
    pdfEnabled: Boolean,
    modifier: Modifier = Modifier,
) {
    var showFilters by remember { mutableStateOf(false) }
    // Holds the tapped promotion's name and its field list. null means no detail sheet is shown.
    var detail by remember { mutableStateOf<Pair<String, List<DetailField>>?>(null) }
    val result = state.result
    val rows = result?.rows ?: emptyList()
    // The export button is enabled only while not loading. The header bar gets a constant 0 and an
    // empty list whatever dates are set, and tapping it only sets showFilters.
    CompactReportLayout(
        "Descuentos y promociones",
        modifier,
        actions = {
            CompactExportButton(
                ExportFormat.XLSX,
                pdfEnabled,
                { viewModel.onAction(DiscountReportViewModel.ReportAction.Export(it)) },
                !state.isLoading,
            )
        },
        header = {
            FilterSummaryBar(0, { showFilters = true }, emptyList())
        },
    ) {
        // The four KPIs match the wide layout's cards and use the same fallbacks for a null
        // result.
        item {
            KpiGrid(
                listOf(
                    KpiItem("Total descontado", MoneyFormatter.formatCents(result?.totalDiscountCents ?: 0L)),
                    KpiItem("Ventas c/desc.", (result?.salesWithDiscount ?: 0L).toString()),
                    KpiItem(
                        "% de ventas",
                        MoneyFormatter.formatDecimal(result?.pctSalesWithDiscount ?: 0.0, 1) + "%",
                    ),
                    KpiItem("Promo más usada", result?.topPromoName ?: "—"),
                )
            )
        }
        // As in the wide layout, the chart shows at most ten promotions and is omitted when there
        // are no rows.
        if (rows.isNotEmpty()) {
            item {
                SectionCard {
                    drawChart(
                        Chart.Bars(
                            "Descuento por promoción",
                            rows.take(10).map { it.promoName },
                            rows.take(10).map { it.discountCents.toDouble() },
                            true,
                            true,
                        )
                    )
                }
            }
        }
        // The spinner appears only while loading with no rows yet. A reload that still has old
        // rows keeps showing them.
        if (state.isLoading && rows.isEmpty()) {
            item {
                Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
        } else if (rows.isEmpty()) {
            item { EmptyReportMessage() }
        } else {
            // Each tap builds the same four columns the wide table shows and stores them with the
            // promotion name, which opens the detail sheet below.
            items(rows) { row ->
                CompactReportRow(
                    title = row.promoName,
                    value = MoneyFormatter.formatCents(row.discountCents),
                    onClick = {
                        detail = row.promoName to listOf(
                            DetailField("# aplic.", row.applications.toString()),
                            DetailField("Unidades", MoneyFormatter.formatCompact(row.units)),
                            DetailField("Descontado", MoneyFormatter.formatCents(row.discountCents)),
                            DetailField("% total", MoneyFormatter.formatDecimal(row.pctOfTotal, 1) + "%"),
                        )
                    },
                )
            }
        }
    }
    // The dialog closes by resetting showFilters. Date edits inside it have already been sent as
    // they were typed.
    if (showFilters) {
        DateRangeDialog(state, viewModel, { showFilters = false })
    }
    // Dismissing the sheet clears detail, which removes it on the next recomposition.
    detail?.let { (title, fields) ->
        DetailDialog(title, fields, { detail = null })
    }
}

/**
 * Date edits take effect at once through SetDateFrom and SetDateTo. "Limpiar" clears filters
 * without closing, and "Aplicar" only calls onDismiss.
 */
@Composable
private fun DateRangeDialog(
    state: DiscountReportViewModel.State,
    viewModel: DiscountReportViewModel,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismiss,
        title = "Rango de fechas",
        widthFraction = 0.45f,
        footer = {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PosButton(
                    "Limpiar",
                    { viewModel.onAction(DiscountReportViewModel.ReportAction.ClearFilters) },
                    Modifier.weight(1f),
                    ButtonStyle.Secondary,
                )
                // Weights 2 to 1 make "Aplicar" twice as wide as "Limpiar".
                PosButton("Aplicar", onDismiss, Modifier.weight(2f), ButtonStyle.Primary)
            }
        },
    ) {
        Column(
            Modifier.fillMaxWidth().weight(1f).padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp),
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                SearchBarWithPlaceholder(
                    state.dateFrom,
                    { viewModel.onAction(DiscountReportViewModel.ReportAction.SetDateFrom(it)) },
                    Modifier.weight(1f),
                    "Desde",
                )
                SearchBarWithPlaceholder(
                    state.dateTo,
                    { viewModel.onAction(DiscountReportViewModel.ReportAction.SetDateTo(it)) },
                    Modifier.weight(1f),
                    "Hasta",
                )
            }
        }
    }
}

/**
 * The whole list item is clickable, with the promotion name as headline and the formatted discount
 * below it.
 */
@Composable
private fun CompactReportRow(title: String, value: String, onClick: () -> Unit) {
    ListItem(headlineContent = { Text(title) }, supportingContent = { Text(value) }, modifier = Modifier.clickable(onClick = onClick))
}
