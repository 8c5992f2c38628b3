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
import com.brarolia.pos.core.designsystem.format.formatCents
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.reports.ChartData
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.access2.FeatureGate
import com.brarolia.pos.core.session.SessionManager
import com.brarolia.pos.core.text.pluralize
import com.brarolia.pos.feature.reports.presentation.ReportsViewModel
import com.brarolia.pos.feature.reports.ui.chart.ReportChart
import com.brarolia.pos.shared.api.dto.DailySummaryDto
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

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
    session: SessionManager = koinInject(),
    featureGate: FeatureGate = koinInject(),
) {
    // Returning here skips everything below. The view model is never loaded, no events are
    // collected, and no export flag is read while the feature is locked.
    if (!isProEnabled) {
        FeatureLockedScreen("Reportes", "Mide la salud de tu negocio: ventas, inventario y compras en un solo lugar.")
        return
    }

    val state by viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }

    // Unit key: Load runs once each time the route enters composition. It does not run again when
    // the state changes.
    LaunchedEffect(Unit) {
        viewModel.onAction(ReportsViewModel.Action.Load)
    }

    // One-off events from the view model are handled in their own coroutine
    LaunchedEffect(Unit) {
        // Each event runs in its own child coroutine, so a handler that suspends does not hold
        // back the events that follow it. The children are cancelled with this effect when the
        // route leaves composition.
        viewModel.events.collect { event ->
            launch { event.handle(session, snackbarHostState, featureGate) }
        }
    }

    // Keyed on the message text. If a new message arrives while one is showing, this effect is
    // cancelled and restarted. The old snackbar is then dismissed, and MessageShown is never sent
    // for it.
    LaunchedEffect(state.message) {
        state.message?.let { message ->
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
            // Sent only after showSnackbar returns, which happens when the snackbar times out or
            // is dismissed. Clearing the message lets the same text trigger this effect again
            // later.
            viewModel.onAction(ReportsViewModel.Action.MessageShown)
        }
    }

    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        reportsScreen(
            state = state,
            viewModel = viewModel,
            canExport = featureGate.isExportEnabled,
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

@Composable
private fun reportsScreen(
    state: ReportsViewModel.UiState,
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

    Box(modifier) {
        // Padding is applied outside verticalScroll. The content scrolls inside a fixed margin
        // rather than scrolling the margin away.
        Column(
            Modifier
                .fillMaxSize()
                .padding(if (isCompact) 16.dp else 24.dp)
                .verticalScroll(rememberScrollState())
        ) {
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Reportes", color = PosColors.TextPrimary, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                // A weighted Spacer in this FlowRow pushes the period selector and export button
                // to the end of the line when everything fits on one line.
                Spacer(Modifier.weight(1f))
                // The selected index and the labels both come from Period.entries, so reordering
                // the enum keeps them consistent. The callback maps the index back through the
                // same list.
                PeriodSelector(
                    ReportsViewModel.Period.entries.map { it.label },
                    state.period.ordinal,
                    { index -> viewModel.onAction(ReportsViewModel.Action.SelectPeriod(ReportsViewModel.Period.entries[index])) },
                )
                // Export always requests PDF. Whether the action is allowed comes from canExport,
                // which is read from FeatureGate.
                ExportButton(
                    ExportFormat.PDF,
                    canExport,
                    { format -> viewModel.onAction(ReportsViewModel.Action.Export(format)) },
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            // The banner is always composed. Only the gap after it depends on a positive pending
            // count.
            PendingSyncBanner(state.pendingCount)
            if (state.pendingCount > 0) {
                Spacer(modifier = Modifier.height(12.dp))
            }

            if (isCompact) {
                val kpis = state.kpis
                // Until kpis is loaded, every tile shows "$0.00" or 0. Net sales is sales minus
                // refunds. For example, 150000 minus 2500 cents is formatted from 147500.
                KpiGrid(
                    listOf(
                        KpiTile("Ventas del periodo", kpis?.let { formatCents(it.salesTotalCents) } ?: "$0.00"),
                        KpiTile(
                            "Devoluciones",
                            kpis?.let { if (it.refundsCents > 0L) "-" + formatCents(it.refundsCents) else "$0.00" } ?: "$0.00",
                        ),
                        KpiTile("Ventas netas", kpis?.let { formatCents(it.salesTotalCents - it.refundsCents) } ?: "$0.00"),
                        KpiTile("# ventas", (kpis?.salesCount ?: 0).toString()),
                        KpiTile("Ticket prom.", kpis?.let { formatCents(it.avgTicketCents) } ?: "$0.00"),
                        KpiTile("Productos activos", (kpis?.activeProducts ?: 0).toString()),
                        KpiTile(
                            "Stock bajo",
                            (kpis?.lowStockProducts ?: 0).toString(),
                            highlight = (kpis?.lowStockProducts ?: 0) > 0,
                        ),
                        KpiTile("Valor inventario", kpis?.let { formatCents(it.inventoryValueCents) } ?: "$0.00"),
                    )
                )
            } else {
                // Same figures and formulas as the compact KpiGrid above. A change to one of them
                // needs the same change in the other.
                kpiCards(state)
            }

            Spacer(modifier = Modifier.height(20.dp))
            Text("Resumen de los últimos 7 días", color = PosColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(8.dp))
            if (isCompact) {
                dailySummaryList(state.dailySummaries)
            } else {
                dailySummaryTable(state.dailySummaries)
            }
            // The chart appears only when there is data. It draws one bar per summary in list
            // order, with the date as its label. Cents are passed as Double, not converted to
            // currency units.
            if (state.dailySummaries.isNotEmpty()) {
                Spacer(modifier = Modifier.height(16.dp))
                ReportChart(
                    ChartData.Bar(
                        "Ventas últimos 7 días",
                        state.dailySummaries.map { it.date },
                        state.dailySummaries.map { it.salesTotalCents.toDouble() },
                        true,
                    ),
                    Modifier.fillMaxWidth().height(200.dp),
                )
            }

            Spacer(modifier = Modifier.height(20.dp))
            Text("Ver reportes", color = PosColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // There is no trailing spacer here. The five or six cards split whatever line they
                // wrap onto, so their widths can differ from the rows below.
                reportCard("🧾", "Reportes de Ventas", "Productos, cajeros, cajas y tendencias", Modifier.weight(1f), onSales)
                reportCard("📦", "Reportes de Existencias", "Stock, movimientos y valuación", Modifier.weight(1f), onInventory)
                reportCard("🛒", "Reportes de Compras", "Compras vs ventas, rotación y faltantes", Modifier.weight(1f), onPurchases)
                reportCard("📋", "Histórico de operaciones", "Ventas, devoluciones, mermas y corte mensual", Modifier.weight(1f), onHistory)
                reportCard("📊", "Ajustes de inventario", "Quien ajusto que, cuando y por que", Modifier.weight(1f), onAdjustments)
                if (showProfit) {
                    reportCard("💰", "Ganancias", "Ganancia por producto y por lote (costeo por lotes)", Modifier.weight(1f), onProfit)
                }
            }

            Spacer(modifier = Modifier.height(16.dp))
            Text("Análisis avanzado", color = PosColors.TextPrimary, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            Spacer(modifier = Modifier.height(8.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                reportCard("🪦", "Inventario muerto", "Stock sin venta y dinero inmovilizado", Modifier.weight(1f), onDead)
                reportCard("📈", "Análisis ABC", "El 20% que da el 80% (Pareto)", Modifier.weight(1f), onAbc)
                reportCard("🛒", "Sugerencia de compra", "Qué y cuánto reordenar", Modifier.weight(1f), onSuggestion)
                // The weighted Spacer acts as an empty fourth slot. When they fit on one line, the
                // three cards each take a quarter of the width instead of a third.
                Spacer(Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(12.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                reportCard("📊", "Comparativo", "Este periodo vs el anterior", Modifier.weight(1f), onCompare)
                reportCard("↩️", "Devoluciones", "Tasa, productos y motivos", Modifier.weight(1f), onReturns)
                reportCard("🏷️", "Descuentos", "Cuánto descuentas y en qué promos", Modifier.weight(1f), onDiscounts)
                if (showCustomers) {
                    reportCard("👥", "Clientes", "Activos, nuevos y mejores clientes", Modifier.weight(1f), onCustomers)
                }
                // With showCustomers there are five slots, so each card gets a fifth. Without it
                // there are four, so each card gets a quarter.
                Spacer(Modifier.weight(1f))
            }
            Spacer(modifier = Modifier.height(12.dp))
            FlowRow(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                reportCard("⚖️", "Mayoreo vs Menudeo", "Qué parte de tus ventas es mayoreo", Modifier.weight(1f), onWholesale)
                reportCard("📐", "Venta por unidad", "Pieza, paquete, caja, kilo, metro…", Modifier.weight(1f), onUnit)
                // The spacer fills two slots. The two cards each take a quarter of the line, like
                // the rows above.
                Spacer(Modifier.weight(2f))
            }
        }
    }
}

@Composable
private fun kpiCards(state: ReportsViewModel.UiState) {
    val kpis = state.kpis
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            KpiCard("Ventas del periodo", kpis?.let { formatCents(it.salesTotalCents) } ?: "$0.00", Modifier.weight(1f))
            KpiCard(
                "Devoluciones",
                kpis?.let { if (it.refundsCents > 0L) "-" + formatCents(it.refundsCents) else "$0.00" } ?: "$0.00",
                Modifier.weight(1f),
            )
            KpiCard("Ventas netas", kpis?.let { formatCents(it.salesTotalCents - it.refundsCents) } ?: "$0.00", Modifier.weight(1f))
            KpiCard("Número de ventas", (kpis?.salesCount ?: 0).toString(), Modifier.weight(1f))
            KpiCard("Ticket promedio", kpis?.let { formatCents(it.avgTicketCents) } ?: "$0.00", Modifier.weight(1f))
        }
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            KpiCard("Productos activos", (kpis?.activeProducts ?: 0).toString(), Modifier.weight(1f))
            KpiCard(
                "Productos stock bajo",
                (kpis?.lowStockProducts ?: 0).toString(),
                Modifier.weight(1f),
                (kpis?.lowStockProducts ?: 0) > 0,
            )
            KpiCard("Valor inventario", kpis?.let { formatCents(it.inventoryValueCents) } ?: "$0.00", Modifier.weight(1f))
        }
    }
}

@Composable
private fun dailySummaryTable(list: List<DailySummaryDto>) {
    // The header and every row must use the same weights in the same order, or the columns drift
    // apart. Date takes 1.4 of 5.4, about 26% of the width.
    val columns = listOf(
        "Fecha" to 1.4f,
        "Ventas" to 1.0f,
        "# Ventas" to 1.0f,
        "Compras" to 1.0f,
        "Movimientos" to 1.0f,
    )
    // Clip comes after border, so the border is drawn unclipped. Row backgrounds are then cut to
    // the same 8dp corners.
    Column(
        Modifier
            .fillMaxWidth()
            .border(1.dp, PosColors.Border, RoundedCornerShape(8.dp))
            .clip(RoundedCornerShape(8.dp))
    ) {
        TableHeader(columns)
        // With an empty list the table still shows its header above a single empty row. The
        // compact list shows a text line instead.
        if (list.isEmpty()) {
            TableEmptyRow()
        } else {
            list.forEach { day ->
                TableRow {
                    TableCell(day.date, 1.4f)
                    TableCell(formatCents(day.salesTotalCents), 1.0f)
                    TableCell(day.salesCount.toString(), 1.0f)
                    TableCell(formatCents(day.purchasesTotalCents), 1.0f)
                    TableCell(day.movementsCount.toString(), 1.0f)
                }
            }
        }
    }
}

@Composable
private fun reportCard(icon: String, title: String, subtitle: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Clip comes before background and clickable, so both the fill and the touch feedback stay
    // inside the rounded corners. Padding comes last, so the whole card, padding included, is
    // clickable.
    Column(
        modifier
            .clip(RoundedCornerShape(10.dp))
            .background(PosColors.Surface)
            .border(1.dp, PosColors.Border, RoundedCornerShape(10.dp))
            .clickable(onClick = onClick)
            .padding(16.dp)
    ) {
        Text(text = icon, fontSize = 22.sp)
        Spacer(modifier = Modifier.height(8.dp))
        Text(text = title, color = PosColors.TextPrimary, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(modifier = Modifier.height(4.dp))
        Text(text = subtitle, color = PosColors.TextSecondary, fontSize = 11.sp)
    }
}

@Composable
private fun dailySummaryList(list: List<DailySummaryDto>) {
    if (list.isEmpty()) {
        Text("Sin datos de los últimos 7 días", color = PosColors.TextSecondary, fontSize = 13.sp)
        return
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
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
                Column(Modifier.weight(1f)) {
                    Text(day.date, color = PosColors.TextPrimary, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
                    Spacer(modifier = Modifier.height(2.dp))
                    Text(
                        pluralize(day.salesCount, "venta") + " · " + day.movementsCount + " mov",
                        color = PosColors.TextSecondary,
                        fontSize = 11.sp,
                    )
                }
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
