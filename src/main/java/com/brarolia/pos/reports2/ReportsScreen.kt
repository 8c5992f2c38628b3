/*
 * Builds two Compose report screens, each driven by its own view model. ReportsRoute checks
 * isProEnabled, collects DashboardState, sends Load once and renders reportsScreen: KPIs, a
 * seven-day summary with a bar chart, and cards that call the navigation lambdas. ReportsScreen
 * checks its compact flag, sends a ReportLoader once an authenticated user id is known, and then
 * picks WideReports or CompactReports by window size. Both layouts read one ExportParams state and
 * send every filter, tab, period, export and paging change back through viewModel.dispatch, so the
 * UI keeps no copy of filter values. Export effects from either view model become ExportJob values
 * handed to ExportCollector, and messages appear as snackbars that are acknowledged only after
 * they end.
 */
@file:OptIn(ExperimentalLayoutApi::class)

package com.brarolia.pos.reports2

import androidx.compose.foundation.background
import androidx.compose.foundation.border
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalScreenSize
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.report.Chart as ChartData
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.access2.FeatureGate
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.text.pluralize
import com.brarolia.pos.abc.DashboardEvent
import com.brarolia.pos.abc.DashboardState
import com.brarolia.pos.abc.DashboardViewModel as ReportsViewModel
import com.brarolia.pos.feature.reports.components.EmptyState as TableEmptyRow
import com.brarolia.pos.feature.reports.components.ExportFormatSelector as ExportButton
import com.brarolia.pos.feature.reports.components.MetricCard as KpiCard
import com.brarolia.pos.feature.reports.components.PendingSyncBanner
import com.brarolia.pos.feature.reports.components.PeriodSelector
import com.brarolia.pos.feature.reports.components.ProLockedContent as FeatureLockedScreen
import com.brarolia.pos.feature.reports.components.TableCell
import com.brarolia.pos.feature.reports.components.TableHeader
import com.brarolia.pos.feature.reports.components.TableRow
import com.brarolia.pos.reports2.ItemsList as KpiGrid
import com.brarolia.pos.reports2.ReportKpi as KpiTile
import com.brarolia.pos.ui.chart.ChartView as ReportChart
import com.brarolia.pos.shared.api.dto.DailySummaryDto
import org.koin.compose.koinInject
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.brarolia.pos.core.access2.currentPermissions
import com.brarolia.pos.core.access2.hasPermission
import com.brarolia.pos.core.ui.components.ButtonStyle as ButtonVariant
import com.brarolia.pos.core.ui.components.Dialog as PosBottomSheet
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.TableCellFrame as PosCard
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.ui.components.EnaroSegmentOption as SegmentOption
import com.brarolia.pos.core.ui.components.SegmentedControl as SegmentedSelector
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowSize
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.reports.SalesTrendPeriod
import com.brarolia.pos.abc.ReportViewModel
import com.brarolia.pos.abc.ReportViewModel.ExportParams
import com.brarolia.pos.abc.ReportViewModel.ReportStateHolder
import com.brarolia.pos.abc.ReportViewModel.ReportTab
import com.brarolia.pos.shared.api.rbac.Permission
import kotlinx.coroutines.launch
import com.brarolia.pos.feature.reports.components.FilterDropdown
import com.brarolia.pos.feature.reports.components.PeriodSelector as ReportTabRow
import com.brarolia.pos.feature.reports.components.ProLockedContent as LockedFeatureCard
import com.brarolia.pos.feature.reports.components.ReportTable
import com.brarolia.pos.reports2.EmptyState as EmptyReportState
import com.brarolia.pos.reports2.FormatSelector as CompactExportButton
import com.brarolia.pos.reports2.ItemsList as CompactKpiRow
import com.brarolia.pos.reports2.LoadMoreButton as LoadMoreItem
import com.brarolia.pos.reports2.ReportActiveFilter as ActiveFilter
import com.brarolia.pos.reports2.ReportDetailRow as DetailEntry
import com.brarolia.pos.reports2.ReportDetailSheet as DetailSheet
import com.brarolia.pos.reports2.ReportKpi as KpiItem
import com.brarolia.pos.reports2.ReportLayout as CompactReportLayout

/**
 * Entry point for the dashboard. It takes one lambda per report destination plus flags that hide
 * the profit and customer cards, and it gets the view model, file dialogs and exporter from Koin
 * unless they are passed in.
 */
@Composable
fun ReportsRoute(
    onSales: () -> Unit,
    onInventory: () -> Unit,
    onPurchases: () -> Unit,
    onHistory: () -> Unit,
    onProfit: () -> Unit,
    onAdjustments: () -> Unit,
    onDead: () -> Unit,
    onAbc: () -> Unit,
    onSuggestion: () -> Unit,
    onCustomers: () -> Unit,
    onReturns: () -> Unit,
    onDiscounts: () -> Unit,
    onCompare: () -> Unit,
    onWholesale: () -> Unit,
    onUnit: () -> Unit,
    isProEnabled: Boolean,
    showProfit: Boolean,
    showCustomers: Boolean,
    viewModel: ReportsViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // This check runs before the state is collected or any effect is started. With the feature
    // off, the locked screen is the whole output, and the view model gets neither Load nor a
    // collector.
    if (!isProEnabled) {
        FeatureLockedScreen("Reportes", "Mide la salud de tu negocio: ventas, inventario y compras en un solo lugar.")
        return
    }

    // Every change to the view model's state recomposes the screen. The snackbar host state is
    // remembered so it lives as long as the route stays composed.
    val state by viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Keyed on Unit, so Load is sent once each time the route enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        viewModel.onAction(ReportsViewModel.Action.Load)
    }

    // One-off events from the view model: each export is generated and saved by the collector.
    LaunchedEffect(Unit) {
        // The collector is cancelled with this effect when the route leaves composition.
        viewModel.effects.collect(ExportCollector(this, fileDialogs, snackbarHostState, exporter) { e: DashboardEvent ->
            (e as? DashboardEvent.Export)?.let { ExportJob(it.format, it.doc, it.fileName) }
        })
    }

    // Keyed on the message, so a new message restarts the effect and cancels a snackbar that is
    // still waiting. showSnackbar suspends until the snackbar is dismissed or times out, so
    // MessageShown reaches the view model only after the text has left the screen.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
            // Tells the view model the message has been shown. It is sent from inside the let, so
            // it is only ever sent for a message that was not null.
            viewModel.onAction(ReportsViewModel.Action.MessageShown)
        }
    }

    // The Scaffold exists here only to host the snackbar. Its inner padding is applied to the
    // content modifier, and the export switch is read from FeatureGate when this composes.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        reportsScreen(
            state = state,
            viewModel = viewModel,
            canExport = FeatureGate.isExportEnabled,
            showProfit = showProfit,
            showCustomers = showCustomers,
            modifier = Modifier.fillMaxSize().padding(padding),
            onSales = onSales, onInventory = onInventory, onPurchases = onPurchases,
            onHistory = onHistory, onProfit = onProfit, onAdjustments = onAdjustments,
            onDead = onDead, onAbc = onAbc, onSuggestion = onSuggestion,
            onCustomers = onCustomers, onReturns = onReturns, onDiscounts = onDiscounts,
            onCompare = onCompare, onWholesale = onWholesale, onUnit = onUnit,
        )
    }
}

/**
 * Stateless body of the dashboard. It renders what DashboardState holds and sends period and
 * export choices to the view model as actions. Every navigation lambda defaults to a no-op, so a
 * caller can leave out destinations it does not handle.
 */
@Composable
private fun reportsScreen(
    state: DashboardState,
    viewModel: ReportsViewModel,
    canExport: Boolean,
    showProfit: Boolean,
    showCustomers: Boolean,
    modifier: Modifier = Modifier,
    onSales: () -> Unit = {},
    onInventory: () -> Unit = {},
    onPurchases: () -> Unit = {},
    onHistory: () -> Unit = {},
    onProfit: () -> Unit = {},
    onAdjustments: () -> Unit = {},
    onDead: () -> Unit = {},
    onAbc: () -> Unit = {},
    onSuggestion: () -> Unit = {},
    onCustomers: () -> Unit = {},
    onReturns: () -> Unit = {},
    onDiscounts: () -> Unit = {},
    onCompare: () -> Unit = {},
    onWholesale: () -> Unit = {},
    onUnit: () -> Unit = {},
) {
    // Compact screens use tighter padding, a KPI grid and day cards instead of the table
    val isCompact = LocalScreenSize.current.isCompact

    // The Column scrolls as a whole. None of the content below is lazy, so all the cards and day
    // rows are composed at once.
    Box(modifier) {
        Column(
            Modifier
                .fillMaxSize()
                .padding(if (isCompact) 16.dp else 24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            // Header row. It can wrap on narrow widths, with 12dp between items and 8dp between
            // wrapped lines.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The title is the first item in the header row.
                Text("Reportes", color = PosColors.TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // The weighted Spacer takes the free width on the title's line, so the period
                // selector and export button sit at the end when everything fits on one line.
                Spacer(Modifier.weight(1f))
                // The selector gets the labels in enum order and the selected index from
                // period.ordinal. A tap index is mapped back through Period.entries, so label i
                // always stands for entry i.
                PeriodSelector(
                    ReportsViewModel.Period.entries.map { it.label },
                    state.period.ordinal,
                    { index -> viewModel.onAction(ReportsViewModel.Action.SelectPeriod(ReportsViewModel.Period.entries[index])) },
                )
                // ExportFormat.PDF and canExport are passed to the selector. The format it reports
                // back is wrapped in an Export action for the view model.
                ExportButton(
                    ExportFormat.PDF,
                    canExport,
                    { format -> viewModel.onAction(ReportsViewModel.Action.Export(format)) },
                )
            }
            // This gap is always present, whatever the pending count.
            Spacer(modifier = Modifier.height(12.dp))
            // The banner always gets the pending count. Only the spacer after it depends on the
            // count: with zero pending items, only the 12dp gap above remains.
            PendingSyncBanner(state.pendingCount)
            if (state.pendingCount > 0) {
                // The extra 12dp gap is added only when the count is above zero.
                Spacer(modifier = Modifier.height(12.dp))
            }

            // Compact layouts show the eight KPIs as tiles, and wider ones use the two card rows
            // in kpiCards. Both show the same values.
            if (isCompact) {
                // kpis can be null, for example before the first load. Then every money tile shows
                // "$0.00" and every count tile shows 0.
                val kpis = state.kpis
                // Refunds show a minus sign only when above zero. Net sales are total minus
                // refunds: 10000 total and 1250 refunds give formatCents(8750). The low-stock tile
                // is accented when its count is above zero.
                KpiGrid(
                    listOf(
                        KpiTile("Ventas del periodo", kpis?.let { formatCents(it.salesTotalCents) } ?: "$0.00"),
                        KpiTile(
                            "Devoluciones",
                            kpis?.let { if (it.refundsCents > 0L) "-" + formatCents(it.refundsCents) else "$0.00" } ?: "$0.00",
                        ),
                        KpiTile("Ventas netas", kpis?.let { formatCents(it.salesTotalCents - it.refundsCents) } ?: "$0.00"),
                        KpiTile("# ventas", (kpis?.saleCount ?: 0).toString()),
                        KpiTile("Ticket prom.", kpis?.let { formatCents(it.avgTicketCents) } ?: "$0.00"),
                        KpiTile("Productos activos", (kpis?.activeProductCount ?: 0).toString()),
                        KpiTile(
                            "Stock bajo",
                            (kpis?.lowStockCount ?: 0).toString(),
                            accent = (kpis?.lowStockCount ?: 0) > 0,
                        ),
                        KpiTile("Valor inventario", kpis?.let { formatCents(it.inventoryValueCents) } ?: "$0.00"),
                    )
                )
            } else {
                // The wide layout uses the two card rows defined below.
                kpiCards(state)
            }

            // Spacing before the seven-day section.
            Spacer(modifier = Modifier.height(20.dp))
            // The heading is fixed text. The rows shown under it come from state.days as given,
            // with no limit applied here.
            Text("Resumen de los últimos 7 días", color = PosColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(8.dp))
            // Compact screens get one card per day. Wider ones get a five-column table.
            if (isCompact) {
                // Compact list. It shows its own message when there are no days.
                dailySummaryList(state.days)
            } else {
                // Wide table. It shows an empty row when there are no days.
                dailySummaryTable(state.days)
            }
            // The chart is left out when there are no days. Each bar uses a day's date as its
            // label and its sales total in cents, as a Double, as its value.
            if (state.days.isNotEmpty()) {
                Spacer(modifier = Modifier.height(16.dp))
                // Fixed 200dp chart height across the full width.
                ReportChart(
                    ChartData.Bars(
                        "Ventas últimos 7 días",
                        state.days.map { it.date },
                        state.days.map { it.salesTotalCents.toDouble() },
                        moneyCents = true,
                    ),
                    Modifier.fillMaxWidth().height(200.dp),
                )
            }

            // Spacing before the report links.
            Spacer(modifier = Modifier.height(20.dp))
            // Section heading for the main report links.
            Text("Ver reportes", color = PosColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Gap under the heading.
            Spacer(modifier = Modifier.height(8.dp))
            // First row of report cards. It has no trailing spacer, so its five or six cards split
            // the row equally when they fit on one line.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Each card passes its lambda as the click handler. The weight of 1 shares the
                // row's width.
                reportCard("🧾", "Reportes de Ventas", "Productos, cajeros, cajas y tendencias", Modifier.weight(1f), onSales)
                // Opens the inventory reports.
                reportCard("📦", "Reportes de Existencias", "Stock, movimientos y valuación", Modifier.weight(1f), onInventory)
                // Opens the purchase reports.
                reportCard("🛒", "Reportes de Compras", "Compras vs ventas, rotación y faltantes", Modifier.weight(1f), onPurchases)
                // Opens the operations history.
                reportCard("📋", "Histórico de operaciones", "Ventas, devoluciones, mermas y corte mensual", Modifier.weight(1f), onHistory)
                // Opens the inventory adjustments report.
                reportCard("📊", "Ajustes de inventario", "Quien ajusto que, cuando y por que", Modifier.weight(1f), onAdjustments)
                // The profit card appears only when the caller passes showProfit.
                if (showProfit) {
                    // Weighted like the other cards, so it takes an equal share of the row when
                    // shown.
                    reportCard("💰", "Ganancias", "Ganancia por producto y por lote (costeo por lotes)", Modifier.weight(1f), onProfit)
                }
            }

            // Spacing before the advanced analysis section.
            Spacer(modifier = Modifier.height(16.dp))
            // Section heading for the advanced analysis cards.
            Text("Análisis avanzado", color = PosColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Gap under the heading.
            Spacer(modifier = Modifier.height(8.dp))
            // Three cards plus a spacer of weight 1. When they fit on one line, each card gets a
            // quarter of the width, like the cards in the rows below.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Opens the dead stock report.
                reportCard("🪦", "Inventario muerto", "Stock sin venta y dinero inmovilizado", Modifier.weight(1f), onDead)
                // Opens the ABC analysis.
                reportCard("📈", "Análisis ABC", "El 20% que da el 80% (Pareto)", Modifier.weight(1f), onAbc)
                // Opens the purchase suggestion report.
                reportCard("🛒", "Sugerencia de compra", "Qué y cuánto reordenar", Modifier.weight(1f), onSuggestion)
                // The empty weighted slot keeps the three cards from stretching across the full
                // row.
                Spacer(Modifier.weight(1f))
            }
            // Gap between the card rows.
            Spacer(modifier = Modifier.height(12.dp))
            // Three or four cards, depending on showCustomers, plus a spacer of weight 1. When
            // they fit on one line, each card gets a quarter or a fifth of the width.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Opens the period comparison.
                reportCard("📊", "Comparativo", "Este periodo vs el anterior", Modifier.weight(1f), onCompare)
                // Opens the returns report.
                reportCard("↩️", "Devoluciones", "Tasa, productos y motivos", Modifier.weight(1f), onReturns)
                // Opens the discounts report.
                reportCard("🏷️", "Descuentos", "Cuánto descuentas y en qué promos", Modifier.weight(1f), onDiscounts)
                // The customers card appears only when the caller passes showCustomers.
                if (showCustomers) {
                    // When shown, it takes one more equal share of this row.
                    reportCard("👥", "Clientes", "Activos, nuevos y mejores clientes", Modifier.weight(1f), onCustomers)
                }
                // Trailing filler, weight 1, so the last card does not stretch to the edge.
                Spacer(Modifier.weight(1f))
            }
            // Gap between the card rows.
            Spacer(modifier = Modifier.height(12.dp))
            // Two cards and a spacer of weight 2 make four equal shares when they fit on one line,
            // so each card takes a quarter of the width.
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Opens the wholesale versus retail report.
                reportCard("⚖️", "Mayoreo vs Menudeo", "Qué parte de tus ventas es mayoreo", Modifier.weight(1f), onWholesale)
                // Opens the sales-by-unit report.
                reportCard("📐", "Venta por unidad", "Pieza, paquete, caja, kilo, metro…", Modifier.weight(1f), onUnit)
                // Weight 2 fills the space of two missing cards.
                Spacer(Modifier.weight(2f))
            }
        }
    }
}

/**
 * Wide-layout KPIs in two wrapping rows: five sales figures first, then three inventory figures.
 * The null fallbacks and refund signs match the compact tiles.
 */
@Composable
private fun kpiCards(state: DashboardState) {
    // The same null handling as in the compact tiles applies: money shows "$0.00" and counts show
    // 0.
    val kpis = state.kpis
    // Stacks the two rows with 12dp between them.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // First row: sales total, refunds, net sales, sale count and average ticket, each taking
        // an equal share of the row.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Period sales, formatted from cents.
            KpiCard("Ventas del periodo", kpis?.let { formatCents(it.salesTotalCents) } ?: "$0.00", Modifier.weight(1f))
            // Refunds show a minus sign only when above zero. Zero or a missing KPI object shows
            // "$0.00".
            KpiCard(
                "Devoluciones",
                kpis?.let { if (it.refundsCents > 0L) "-" + formatCents(it.refundsCents) else "$0.00" } ?: "$0.00",
                Modifier.weight(1f),
            )
            // Net sales are total minus refunds, both in cents, so the difference is formatted as
            // one amount.
            KpiCard("Ventas netas", kpis?.let { formatCents(it.salesTotalCents - it.refundsCents) } ?: "$0.00", Modifier.weight(1f))
            // Sale count as plain text.
            KpiCard("Número de ventas", (kpis?.saleCount ?: 0).toString(), Modifier.weight(1f))
            // Average ticket, formatted from cents.
            KpiCard("Ticket promedio", kpis?.let { formatCents(it.avgTicketCents) } ?: "$0.00", Modifier.weight(1f))
        }
        // Second row: three inventory KPIs.
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Active product count.
            KpiCard("Productos activos", (kpis?.activeProductCount ?: 0).toString(), Modifier.weight(1f))
            // The fourth argument is true only when the low-stock count is above zero, the same
            // test as the accent on the compact tile.
            KpiCard(
                "Productos stock bajo",
                (kpis?.lowStockCount ?: 0).toString(),
                Modifier.weight(1f),
                (kpis?.lowStockCount ?: 0) > 0,
            )
            // Inventory value, formatted from cents.
            KpiCard("Valor inventario", kpis?.let { formatCents(it.inventoryValueCents) } ?: "$0.00", Modifier.weight(1f))
        }
    }
}

/**
 * Five-column table of the daily summaries, wrapped in a rounded border.
 */
@Composable
private fun dailySummaryTable(list: List<DailySummaryDto>) {
    // Pairs of header text and weight. Each row below passes the same weight for each cell so the
    // cells line up with their headers: the date column gets 1.4 and the others 1.0.
    val columns = listOf(
        "Fecha" to 1.4f,
        "Ventas" to 1.0f,
        "# Ventas" to 1.0f,
        "Compras" to 1.0f,
        "Movimientos" to 1.0f,
    )
    // The border is drawn before the clip, and the clip keeps rows inside the 8dp corners.
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, PosColors.Border, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
    ) {
        // The header is drawn even when the list is empty.
        TableHeader(columns)
        // An empty list shows a single empty row under the header instead of day rows.
        if (list.isEmpty()) {
            // Empty-row placeholder.
            TableEmptyRow()
        } else {
            // One row per day, in list order.
            list.forEach { day ->
                TableRow {
                    // The date text is shown as given.
                    TableCell(day.date, 1.4f)
                    // Sales total, formatted from cents.
                    TableCell(formatCents(day.salesTotalCents), 1.0f)
                    // Number of sales that day.
                    TableCell(day.salesCount.toString(), 1.0f)
                    // Purchases total, formatted from cents.
                    TableCell(formatCents(day.purchasesTotalCents), 1.0f)
                    // Number of movements that day.
                    TableCell(day.movementsCount.toString(), 1.0f)
                }
            }
        }
    }
}

/**
 * One tappable report link. The Modifier order matters: the clip comes before the background so
 * the fill follows the 10dp corners, and clickable comes before padding so the padded area is part
 * of the tap target.
 */
@Composable
private fun reportCard(icon: String, title: String, subtitle: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Column holding the icon, title and subtitle.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(PosColors.Surface)
            .border(1.dp, PosColors.Border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        // The icon is a text string drawn at 22sp.
        Text(text = icon, fontSize = 22.sp)
        // Gap between icon and title.
        Spacer(modifier = Modifier.height(8.dp))
        // Bold title.
        Text(text = title, color = PosColors.TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        // Gap between title and subtitle.
        Spacer(modifier = Modifier.height(4.dp))
        // Smaller secondary-coloured subtitle.
        Text(text = subtitle, color = PosColors.TextSecondary, fontSize = 11.sp)
    }
}

/**
 * Compact version of the daily summary. Each day is a card with the date and counts on the left
 * and the sales total on the right.
 */
@Composable
private fun dailySummaryList(list: List<DailySummaryDto>) {
    // With no days, a single line of text replaces the cards and the function returns early.
    if (list.isEmpty()) {
        // Message shown when there are no days.
        Text("Sin datos de los últimos 7 días", color = PosColors.TextSecondary, fontSize = 13.sp)
        // Nothing else is drawn when the list is empty.
        return
    }
    // Cards 8dp apart, one per day.
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        // Each card has the same rounded background and border as reportCard.
        list.forEach { day ->
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(PosColors.Surface)
                    .border(1.dp, PosColors.Border, RoundedCornerShape(10.dp))
                    .padding(horizontal = 13.dp, vertical = 10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 lets the text column take all the width the total leaves free.
                Column(Modifier.weight(1f)) {
                    // Date in semibold.
                    Text(day.date, color = PosColors.TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    // Small gap under the date.
                    Spacer(modifier = Modifier.height(2.dp))
                    // The sales count goes through pluralize with "venta". The movement count is
                    // joined as a bare number followed by " mov".
                    Text(
                        pluralize(day.salesCount, "venta") + " · " + day.movementsCount + " mov",
                        color = PosColors.TextSecondary,
                        fontSize = 11.sp,
                    )
                }
                // The total is not weighted, so it keeps its natural width at the end of the row.
                Text(
                    formatCents(day.salesTotalCents),
                    color = PosColors.TextPrimary,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
        }
    }
}

/**
 * Entry point for the sales reports screen. It uses ReportViewModel and reads the signed-in user
 * from LoginViewModel; all its dependencies come from Koin by default.
 */
@Composable
fun ReportsScreen(
    compact: Boolean,
    viewModel: ReportViewModel = koinInject(),
    loginViewModel: LoginViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject()
) {
    // The auth state is collected, and authenticated stays null unless the state is
    // AuthState.Authenticated.
    val authState by loginViewModel.stateFlow.collectAsState()
    // This value is also captured by the loading effect below.
    val authenticated = authState as? AuthState.Authenticated
    // When compact is false, only the locked card is shown. The return comes before the report
    // state is collected or any effect is started.
    if (!compact) {
        // Locked card with a title and a description.
        LockedFeatureCard(
            "Reportes de ventas",
            "Conoce tus productos estrella, el desempeño por cajero y la tendencia de tus ingresos."
        )
        // Nothing below runs in this case.
        return
    }
    // The report state drives both layouts. The snackbar host state is remembered for this screen.
    val reportState by viewModel.state.collectAsState()
    // One snackbar host for both error and info messages.
    val snackbarHostState = remember { SnackbarHostState() }
    // Permissions are read when this composes. The effect below is keyed only on the user id, so a
    // permission change alone does not send a new loader.
    val permissions: List<String> = currentPermissions()
    // Restarts when the user id changes. While no user is authenticated, nothing is sent.
    LaunchedEffect(authenticated?.user?.id) {
        // Skips loading until there is an authenticated user.
        if (authenticated == null) return@LaunchedEffect
        // The loader carries the user id and whether the permission list includes REPORTS_READ.
        viewModel.dispatch(
            ReportStateHolder.ReportLoader(
                authenticated.user.id,
                hasPermission(permissions, Permission.REPORTS_READ)
            )
        )
    }

    // Keyed on Unit, so there is one collector for as long as the screen is composed. It is
    // cancelled when the screen leaves composition.
    LaunchedEffect(Unit) {
        // Only ExportEffect values are turned into an ExportJob with their format, document and
        // file name. Every other effect maps to null.
        viewModel.events.collect(ExportCollector(this, fileDialogs, snackbarHostState, exporter) { e: ReportViewModel.Effect ->
            (e as? ReportViewModel.Effect.ExportEffect)?.let { ExportJob(it.format, it.doc, it.fileName) }
        })
    }
    // Keyed on both messages, so a change to either one restarts the effect. The error goes first:
    // because showSnackbar suspends until the snackbar ends, an info message waits behind it.
    LaunchedEffect(reportState.errorMessage, reportState.infoMessage) {
        // Errors are acknowledged with ErrorShown once their snackbar ends.
        reportState.errorMessage?.let { message ->
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
            // Sent only after the error snackbar has finished.
            viewModel.dispatch(ReportStateHolder.ErrorShown)
        }
        // Info messages are acknowledged with MessageShown, a separate action from the one used
        // for errors.
        reportState.infoMessage?.let { message ->
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
            // Sent only after the info snackbar has finished.
            viewModel.dispatch(ReportStateHolder.MessageShown)
        }
    }
    // As in ReportsRoute, the Scaffold hosts the snackbar. Whether export is offered comes from
    // exporter.isEnabled.
    Scaffold(
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { padding ->
        ReportsLayout(
            reportState,
            viewModel,
            exporter.isEnabled,
            Modifier.fillMaxSize().padding(padding)
        )
    }
}

/**
 * Chooses the layout from the window size class, the same composition local that reportsScreen
 * reads, not from the compact parameter of ReportsScreen.
 */
@Composable
private fun ReportsLayout(
    reportState: ExportParams,
    viewModel: ReportViewModel,
    exportEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Compact windows get the lazy list with sheets. Other windows get the fixed header with a
    // table.
    if (LocalWindowSize.current.isCompact) {
        // Compact layout.
        CompactReports(reportState, viewModel, exportEnabled, modifier)
    } else {
        // Wide layout.
        WideReports(reportState, viewModel, exportEnabled, modifier)
    }
}

/**
 * Wide layout: title, KPIs, filters, tabs and an optional period row sit at the top, and the
 * current tab's table fills the rest. The outer Column does not scroll, so the table scrolls on
 * its own.
 */
@Composable
private fun WideReports(
    state: ExportParams,
    viewModel: ReportViewModel,
    exportEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Box wrapping the whole layout.
    Box(modifier) {
        // Fixed 20dp padding.
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            // Screen title.
            Text(
                "Reportes de ventas",
                color = PosColors.TextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Gap under the title.
            Spacer(modifier = Modifier.height(12.dp))
            // KPI row for the current filters.
            KpiCards(state)
            // Gap under the KPIs.
            Spacer(modifier = Modifier.height(12.dp))
            // Filter controls and the export button.
            FilterBar(state, viewModel, exportEnabled)
            // Gap under the filters.
            Spacer(modifier = Modifier.height(12.dp))
            // Tab labels come in ReportTab order, and the selected index is tab.ordinal. A tapped
            // index goes back through ReportTab.entries inside a ReportTabSelector action.
            ReportTabRow(
                ReportTab.entries.map { it.label },
                state.tab.ordinal,
                { index -> viewModel.dispatch(ReportStateHolder.ReportTabSelector(ReportTab.entries[index])) }
            )
            // Gap under the tab row.
            Spacer(modifier = Modifier.height(8.dp))
            // The period row appears only on the trends tab, which is the only table grouped by
            // period.
            if (state.tab == ReportTab.TRENDS) {
                // Resolves to the private two-argument PeriodSelector defined below, not the
                // imported three-argument one.
                PeriodSelector(state, viewModel)
                // Gap under the period row.
                Spacer(modifier = Modifier.height(8.dp))
            }
            // Weight 1 gives the table whatever height is left in the Column, so its lazy rows get
            // a bounded height.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // Exactly one table is shown, matching the selected tab.
                when (state.tab) {
                    // Only the product table gets the view model, because it needs it to send
                    // LoadMore.
                    ReportTab.BY_PRODUCT -> ProductTableHeader(state, viewModel)
                    // Sales per user.
                    ReportTab.BY_USER -> UserTableHeader(state)
                    // Sales per register.
                    ReportTab.BY_REGISTER -> RegisterTableHeader(state)
                    // Sales per category.
                    ReportTab.BY_CATEGORY -> CategoryTableHeader(state)
                    // Sales per period.
                    ReportTab.TRENDS -> TrendTableHeader(state)
                }
            }
        }
    }
}

/**
 * Six KPI cards for the sales report, one wrapping row with equal weights. A missing kpis object
 * gives "$0.00" for money, 0 for the count and "—" for the top product.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KpiCards(state: ExportParams) {
    // May be null.
    val dto = state.kpis
    // The cards wrap when the width is too small.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Total sales, formatted from cents.
        KpiCard("Total ventas", dto?.let { formatCents(it.totalCents) } ?: "$0.00", Modifier.weight(1f))
        // Refunds show a minus sign only when above zero.
        KpiCard(
            "Devoluciones",
            dto?.let { if (it.refundsCents > 0L) "-" + formatCents(it.refundsCents) else "$0.00" } ?: "$0.00",
            Modifier.weight(1f)
        )
        // Net sales are totalCents minus refundsCents. For example, 50000 and 0 give
        // formatCents(50000).
        KpiCard(
            "Ventas netas",
            dto?.let { formatCents(it.totalCents - it.refundsCents) } ?: "$0.00",
            Modifier.weight(1f)
        )
        // Sale count as plain text.
        KpiCard("Número ventas", (dto?.saleCount ?: 0).toString(), Modifier.weight(1f))
        // Average ticket, formatted from cents.
        KpiCard("Ticket promedio", dto?.let { formatCents(it.averageTicketCents) } ?: "$0.00", Modifier.weight(1f))
        // Top product name, or a dash.
        KpiCard("Producto estrella", dto?.topProductName ?: "—", Modifier.weight(1f))
    }
}

/**
 * Wide-layout filters. Every control dispatches its change at once, so there is no apply step
 * here, and the export button sits at the end of the row.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterBar(
    state: ExportParams,
    viewModel: ReportViewModel,
    exportEnabled: Boolean
) {
    // Wraps controls onto more lines when they don't fit.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        // The dates are free text fields 130dp wide. Each edit sends FromDateChanged or
        // ToDateChanged with the raw text, with no parsing done here.
        PosTextField(
            state.fromDate,
            { viewModel.dispatch(ReportStateHolder.FromDateChanged(it)) },
            Modifier.width(130.dp),
            "Desde"
        )
        // End date, handled the same way as the start date.
        PosTextField(
            state.toDate,
            { viewModel.dispatch(ReportStateHolder.ToDateChanged(it)) },
            Modifier.width(130.dp),
            "Hasta"
        )
        // Dropdowns take a label, the options, the selected id, the text for no selection and a
        // callback that receives the chosen id.
        FilterDropdown(
            "Categoría",
            state.categories,
            state.categoryId,
            "Todas",
            { viewModel.dispatch(ReportStateHolder.CategorySelected(it)) }
        )
        // Register filter, using the same pattern.
        FilterDropdown(
            "Caja",
            state.registers,
            state.registerId,
            "Todas",
            { viewModel.dispatch(ReportStateHolder.RegisterSelected(it)) }
        )
        // The user filter is shown only when state.canFilterByUser is true.
        if (state.canFilterByUser) {
            FilterDropdown(
                "Usuario",
                state.users,
                state.userId,
                "Todos",
                { viewModel.dispatch(ReportStateHolder.UserSelected(it)) }
            )
        }
        // Sends ClearFilters. The view model decides what gets reset.
        PosButton(
            "Limpiar",
            { viewModel.dispatch(ReportStateHolder.ClearFilters) },
            style = ButtonVariant.Secondary
        )
        // Pushes the export button to the end of its line.
        Spacer(Modifier.weight(1f))
        // The export type comes from the current tab's exportType, so the export follows the tab
        // on screen.
        ExportButton(
            state.tab.exportType,
            exportEnabled,
            { type -> viewModel.dispatch(ReportStateHolder.Export(type)) }
        )
    }
}

/**
 * Trend period chooser. The three labels are fixed. The selected index is period.ordinal, and a
 * tap maps the index through SalesTrendPeriod.entries, so label i names entry i.
 */
@Composable
private fun PeriodSelector(state: ExportParams, viewModel: ReportViewModel) {
    // The imported ReportTabRow is reused here as the period selector.
    ReportTabRow(
        listOf("Diario", "Semanal", "Mensual"),
        state.period.ordinal,
        { index -> viewModel.dispatch(ReportStateHolder.PeriodSelected(SalesTrendPeriod.entries[index])) }
    )
}

/**
 * Full product table, despite the name: seven weighted columns, one lazy row per product, and a
 * load-more button at the end while more products remain.
 */
@Composable
private fun ProductTableHeader(
    state: ExportParams,
    viewModel: ReportViewModel
) {
    // Column headers and weights. The cells below repeat each weight so the columns line up.
    ReportTable(
        listOf(
            "Producto" to 2.0f,
            "SKU" to 1.0f,
            "Categoría" to 1.0f,
            "Unidades" to 1.0f,
            "Ingreso" to 1.0f,
            "Precio prom." to 1.0f,
            "% total" to 0.8f
        ),
        state.productRows.isEmpty()
    ) {
        // Rows are built by index and read from state.productRows on each call.
        items(state.productRows.size) { index ->
            val row = state.productRows[index]
            // One row per product.
            TableRow {
                // Product name in the widest column.
                TableCell(row.productName, 2.0f)
                // A null SKU shows as an empty cell, while a null category shows a dash.
                TableCell(row.sku ?: "", 1.0f)
                // Category or a dash.
                TableCell(row.categoryName ?: "—", 1.0f)
                // Units sold use formatQuantity, not a money format.
                TableCell(formatQuantity(row.unitsSold), 1.0f)
                // Revenue, formatted from cents.
                TableCell(formatCents(row.totalCents), 1.0f)
                // Average unit price, formatted from cents.
                TableCell(formatCents(row.avgUnitPriceCents), 1.0f)
                // The percentage is formatted to one decimal place with "%" appended.
                TableCell(formatDecimal(row.percentage, 1) + "%", 0.8f)
            }
        }
        // The load-more item is added after the rows only while hasMoreProducts is true.
        if (state.hasMoreProducts) {
            // Extra lazy item after the last row.
            item {
                // Centres the button.
                Box(
                    Modifier.fillMaxWidth().padding(10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // Each tap sends LoadMore. Fetching the next page and appending it happen in
                    // the view model.
                    PosButton(
                        "Cargar más",
                        { viewModel.dispatch(ReportStateHolder.LoadMore) },
                        style = ButtonVariant.Secondary
                    )
                }
            }
        }
    }
}

/**
 * One row per user: sales count, total, average ticket and top product.
 */
@Composable
private fun UserTableHeader(state: ExportParams) {
    // Five columns with the product name widest after the user.
    ReportTable(
        listOf(
            "Usuario" to 2.0f,
            "Ventas" to 1.0f,
            "Total" to 1.0f,
            "Ticket prom." to 1.0f,
            "Producto top" to 1.6f
        ),
        state.userRows.isEmpty()
    ) {
        // Rows built by index.
        items(state.userRows.size) { index ->
            val row = state.userRows[index]
            // One row per user.
            TableRow {
                // User name.
                TableCell(row.userName, 2.0f)
                // Sales count as plain text.
                TableCell(row.salesCount.toString(), 1.0f)
                // Total, formatted from cents.
                TableCell(formatCents(row.totalCents), 1.0f)
                // Average ticket, formatted from cents.
                TableCell(formatCents(row.avgTicketCents), 1.0f)
                // A missing top product shows a dash.
                TableCell(row.topProduct ?: "—", 1.6f)
            }
        }
    }
}

/**
 * One row per register, with cash, card and transfer totals.
 */
@Composable
private fun RegisterTableHeader(state: ExportParams) {
    // Seven columns.
    ReportTable(
        listOf(
            "Caja" to 1.2f,
            "Sucursal" to 1.0f,
            "Ventas" to 1.0f,
            "Total" to 1.0f,
            "Efectivo" to 1.0f,
            "Tarjeta" to 1.0f,
            "Transfer." to 1.0f
        ),
        state.registerRows.isEmpty()
    ) {
        // Rows built by index.
        items(state.registerRows.size) { index ->
            val row = state.registerRows[index]
            // A register without any payment breakdown shows dashes instead of zero amounts.
            val noBreakdown = row.cashTotalCents == 0L &&
                row.cardTotalCents == 0L &&
                row.transferTotalCents == 0L
            // The dash test needs all three amounts to be zero. Cash 0, card 500 and transfer 0
            // still show a formatted zero for cash and transfer.
            TableRow {
                // The register id and branch id are shown as raw text.
                TableCell(row.registerId, 1.2f)
                // Branch id.
                TableCell(row.branchId, 1.0f)
                // Sales count.
                TableCell(row.salesCount.toString(), 1.0f)
                // The total is always formatted, even when the breakdown shows dashes.
                TableCell(formatCents(row.totalCents), 1.0f)
                // Cash amount or a dash.
                TableCell(if (noBreakdown) "—" else formatCents(row.cashTotalCents), 1.0f)
                // Card amount or a dash.
                TableCell(if (noBreakdown) "—" else formatCents(row.cardTotalCents), 1.0f)
                // Transfer amount or a dash.
                TableCell(if (noBreakdown) "—" else formatCents(row.transferTotalCents), 1.0f)
            }
        }
    }
}

/**
 * One row per category: product count, units, total and share of the total.
 */
@Composable
private fun CategoryTableHeader(state: ExportParams) {
    // Five columns.
    ReportTable(
        listOf(
            "Categoría" to 2.0f,
            "Productos" to 1.0f,
            "Unidades" to 1.0f,
            "Total" to 1.0f,
            "% total" to 1.0f
        ),
        state.categoryRows.isEmpty()
    ) {
        // Rows built by index.
        items(state.categoryRows.size) { index ->
            val row = state.categoryRows[index]
            // One row per category.
            TableRow {
                // Category name.
                TableCell(row.categoryName, 2.0f)
                // Product count.
                TableCell(row.productCount.toString(), 1.0f)
                // Units use formatQuantity.
                TableCell(formatQuantity(row.unitsSold), 1.0f)
                // Total, formatted from cents.
                TableCell(formatCents(row.totalCents), 1.0f)
                // Share with one decimal place and "%".
                TableCell(formatDecimal(row.percentage, 1) + "%", 1.0f)
            }
        }
    }
}

/**
 * One row per trend period, using the period text from each row.
 */
@Composable
private fun TrendTableHeader(state: ExportParams) {
    // Four columns.
    ReportTable(
        listOf(
            "Periodo" to 2.0f,
            "Ventas" to 1.0f,
            "Total" to 1.0f,
            "Ticket prom." to 1.0f
        ),
        state.trendRows.isEmpty()
    ) {
        // Rows built by index.
        items(state.trendRows.size) { index ->
            val row = state.trendRows[index]
            // One row per period.
            TableRow {
                // Period label.
                TableCell(row.period, 2.0f)
                // Sales count.
                TableCell(row.salesCount.toString(), 1.0f)
                // Total, formatted from cents.
                TableCell(formatCents(row.totalCents), 1.0f)
                // Average ticket, formatted from cents.
                TableCell(formatCents(row.avgTicketCents), 1.0f)
            }
        }
    }
}

/**
 * Compact layout: one lazy list with a KPI item and the current tab's rows, plus two bottom
 * sheets. Filter changes go straight to the view model, and only sheet visibility and the open
 * detail are kept locally.
 */
@Composable
private fun CompactReports(
    state: ExportParams,
    viewModel: ReportViewModel,
    exportEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    // Held with remember, not rememberSaveable, so an open sheet is closed again when the screen
    // is recreated.
    var showFilters by remember { mutableStateOf(false) }
    // A title and its detail entries. Null means no detail sheet is open.
    var detail by remember { mutableStateOf<Pair<String, List<DetailEntry>>?>(null) }
    // Same KPI object as the wide layout.
    val kpis = state.kpis
    // Rebuilt on every recomposition in a fixed order: category, register, user. Each set id
    // becomes a chip whose action clears only that one filter.
    val activeFilters = buildList {
        // Category chip, if a category is set.
        state.categoryId?.let { id ->
            val label = state.categories.firstOrNull { it.id == id }?.name ?: "Categoría"
            // Clears only the category.
            add(ActiveFilter(label, { viewModel.dispatch(ReportStateHolder.CategorySelected(null)) }))
        }
        // Register chip.
        state.registerId?.let { id ->
            val label = state.registers.firstOrNull { it.id == id }?.name ?: "Caja"
            // Clears only the register.
            add(ActiveFilter(label, { viewModel.dispatch(ReportStateHolder.RegisterSelected(null)) }))
        }
        // User chip.
        state.userId?.let { id ->
            val label = state.users.firstOrNull { it.id == id }?.name ?: "Usuario"
            // Clears only the user.
            add(ActiveFilter(label, { viewModel.dispatch(ReportStateHolder.UserSelected(null)) }))
        }
    }
    // Passed to each empty state.
    val hasActiveFilters = activeFilters.isNotEmpty()
    // Shared clear action.
    val onClearFilters = { viewModel.dispatch(ReportStateHolder.ClearFilters) }
    // Title, actions slot, header slot and lazy content.
    CompactReportLayout(
        "Reportes de ventas",
        modifier,
        actions = {
            CompactExportButton(
                state.tab.exportType,
                exportEnabled,
                { type -> viewModel.dispatch(ReportStateHolder.Export(type)) },
                !state.isLoading
            )
        },
        header = {
            FilterBar(activeFilters.size, { showFilters = true }, activeFilters)
            ReportTabRow(
                ReportTab.entries.map { it.label },
                state.tab.ordinal,
                { index -> viewModel.dispatch(ReportStateHolder.ReportTabSelector(ReportTab.entries[index])) }
            )
            if (state.tab == ReportTab.TRENDS) {
                // Labels are matched by position to SalesTrendPeriod.entries. An entry past the
                // third label falls back to its enum name, so getOrElse never goes out of bounds.
                val labels = listOf("Diario", "Semanal", "Mensual")
                // One option per enum entry.
                val options = SalesTrendPeriod.entries.mapIndexed { index, period ->
                    SegmentOption(period, labels.getOrElse(index) { period.name })
                }
                // The selector works on enum values, so no index mapping is needed on tap.
                SegmentedSelector(
                    options,
                    state.period,
                    { period -> viewModel.dispatch(ReportStateHolder.PeriodSelected(period)) }
                )
            }
        }
    ) {
        // KPIs come first in the list.
        item {
            // Six compact KPI tiles.
            CompactKpiRow(
                listOf(
                    KpiItem("Total ventas", kpis?.let { formatCents(it.totalCents) } ?: "$0.00"),
                    KpiItem(
                        "Devoluciones",
                        kpis?.let { if (it.refundsCents > 0L) "-" + formatCents(it.refundsCents) else "$0.00" }
                            ?: "$0.00"
                    ),
                    KpiItem(
                        "Ventas netas",
                        kpis?.let { formatCents(it.totalCents - it.refundsCents) } ?: "$0.00"
                    ),
                    KpiItem("# ventas", (kpis?.saleCount ?: 0).toString()),
                    KpiItem("Ticket prom.", kpis?.let { formatCents(it.averageTicketCents) } ?: "$0.00"),
                    KpiItem("Producto estrella", kpis?.topProductName ?: "—")
                )
            )
        }
        // Each tab supplies its rows and three lambdas: the row title, the row total in cents and
        // the detail entries. A tap stores the title with its entries in detail, which opens the
        // detail sheet.
        when (state.tab) {
            // Product rows, with paging.
            ReportTab.BY_PRODUCT -> {
                // Product rows.
                val rows = state.productRows
                // Product title and revenue; the detail adds units and revenue.
                reportRows(rows, state.isLoading, hasActiveFilters, onClearFilters, { it.productName }, { it.totalCents },
                    { listOf(DetailEntry("Unidades", formatQuantity(it.unitsSold)), DetailEntry("Ingreso", formatCents(it.totalCents))) },
                ) { detail = it }
                // Paging matches the wide table: the item is added only while more products
                // remain.
                if (state.hasMoreProducts) {
                    // Lazy item added after the product rows.
                    item {
                        // Sends LoadMore.
                        LoadMoreItem(onLoadMore = { viewModel.dispatch(ReportStateHolder.LoadMore) })
                    }
                }
            }
            // User rows.
            ReportTab.BY_USER -> {
                // User name and total; the detail shows sales and total.
                reportRows(state.userRows, state.isLoading, hasActiveFilters, onClearFilters, { it.userName }, { it.totalCents },
                    { listOf(DetailEntry("Ventas", it.salesCount.toString()), DetailEntry("Total", formatCents(it.totalCents))) },
                ) { detail = it }
            }
            // Register rows.
            ReportTab.BY_REGISTER -> {
                // Register id and total; the detail shows the branch and total.
                reportRows(state.registerRows, state.isLoading, hasActiveFilters, onClearFilters, { it.registerId }, { it.totalCents },
                    { listOf(DetailEntry("Sucursal", it.branchId), DetailEntry("Total", formatCents(it.totalCents))) },
                ) { detail = it }
            }
            // Category rows.
            ReportTab.BY_CATEGORY -> {
                // Category name and total; the detail shows the product count and total.
                reportRows(state.categoryRows, state.isLoading, hasActiveFilters, onClearFilters, { it.categoryName }, { it.totalCents },
                    { listOf(DetailEntry("Productos", it.productCount.toString()), DetailEntry("Total", formatCents(it.totalCents))) },
                ) { detail = it }
            }
            // Trend rows, with a chart above them.
            ReportTab.TRENDS -> {
                // Trend rows.
                val rows = state.trendRows
                // The chart is added only when there are rows, so during a first load only the
                // spinner shows.
                if (rows.isNotEmpty()) {
                    // Lazy item holding the chart.
                    item {
                        // Card frame around the chart.
                        PosCard {
                            // Line chart of period labels against totals in cents, as Double.
                            ReportChart(
                                ChartData.Line(
                                    "Tendencia de ventas",
                                    rows.map { it.period },
                                    rows.map { it.totalCents.toDouble() },
                                    true
                                )
                            )
                        }
                    }
                }
                // Trend rows listed below the chart.
                reportRows(rows, state.isLoading, hasActiveFilters, onClearFilters, { it.period }, { it.totalCents },
                    { listOf(DetailEntry("Ventas", it.salesCount.toString()), DetailEntry("Total", formatCents(it.totalCents))) },
                ) { detail = it }
            }
        }
    }
    // The sheets are composed after the layout, outside the lazy list.
    if (showFilters) {
        // Dismissal only resets the local flag.
        FiltersSheet(state, viewModel, { showFilters = false })
    }
    // Destructures the stored pair. Closing the sheet sets detail back to null.
    detail?.let { (title, entries) ->
        DetailSheet(title, entries, { detail = null })
    }
}

/**
 * Compact filter sheet. Its controls dispatch changes as they happen, just like the wide
 * FilterBar, so "Aplicar filtros" only closes the sheet and "Limpiar" clears without closing it.
 */
@Composable
private fun FiltersSheet(
    state: ExportParams,
    viewModel: ReportViewModel,
    onDismiss: () -> Unit
) {
    // Bottom sheet at 0.75 of the height.
    PosBottomSheet(
        onDismiss,
        title = "Filtros",
        heightFraction = 0.75f,
        footer = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                // Clears every filter and leaves the sheet open.
                PosButton(
                    "Limpiar",
                    { viewModel.dispatch(ReportStateHolder.ClearFilters) },
                    Modifier.weight(1f),
                    ButtonVariant.Secondary
                )
                // Closes the sheet. Weight 2 makes this button twice the width of "Limpiar".
                PosButton(
                    "Aplicar filtros",
                    onDismiss,
                    Modifier.weight(2f),
                    ButtonVariant.Primary
                )
            }
        }
    ) {
        // Weight 1 with a scroll lets the fields take the sheet's free height and scroll inside
        // it.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            // Dates side by side.
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Start date, shared width.
                PosTextField(
                    state.fromDate,
                    { viewModel.dispatch(ReportStateHolder.FromDateChanged(it)) },
                    Modifier.weight(1f),
                    "Desde"
                )
                // End date, shared width.
                PosTextField(
                    state.toDate,
                    { viewModel.dispatch(ReportStateHolder.ToDateChanged(it)) },
                    Modifier.weight(1f),
                    "Hasta"
                )
            }
            // Category dropdown.
            FilterDropdown(
                "Categoría",
                state.categories,
                state.categoryId,
                "Todas",
                { viewModel.dispatch(ReportStateHolder.CategorySelected(it)) }
            )
            // Register dropdown.
            FilterDropdown(
                "Caja",
                state.registers,
                state.registerId,
                "Todas",
                { viewModel.dispatch(ReportStateHolder.RegisterSelected(it)) }
            )
            // The user filter follows the same canFilterByUser rule as the wide layout.
            if (state.canFilterByUser) {
                // User dropdown.
                FilterDropdown(
                    "Usuario",
                    state.users,
                    state.userId,
                    "Todos",
                    { viewModel.dispatch(ReportStateHolder.UserSelected(it)) }
                )
            }
        }
    }
}

/**
 * One tab's rows: a spinner while loading with no rows (a reload keeps the previous rows on screen
 * until new ones arrive), the empty state, or a line per row whose tap opens its detail.
 */
private fun <T> LazyListScope.reportRows(
    rows: List<T>,
    isLoading: Boolean,
    hasActiveFilters: Boolean,
    onClearFilters: () -> Unit,
    title: (T) -> String,
    totalCents: (T) -> Long,
    details: (T) -> List<DetailEntry>,
    onDetail: (Pair<String, List<DetailEntry>>) -> Unit,
) {
    // The spinner is shown only with no rows. For example, loading with three rows already present
    // still lists those three.
    if (isLoading && rows.isEmpty()) {
        // Single lazy item for the spinner.
        item {
            // Centred with 24dp padding.
            Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                // Indeterminate spinner.
                CircularProgressIndicator()
            }
        }
    } else if (rows.isEmpty()) {
        // Gets whether any filter is set and the shared clear action.
        item { EmptyReportState(hasActiveFilters, onClearFilters) }
    } else {
        // One ListItem per row. The title and details are computed again when tapped, so the sheet
        // gets that row's current values.
        items(rows) { row ->
            ListItem(
                headlineContent = { Text(title(row)) },
                supportingContent = { Text(formatCents(totalCents(row))) },
                modifier = Modifier.clickable { onDetail(title(row) to details(row)) },
            )
        }
    }
}
