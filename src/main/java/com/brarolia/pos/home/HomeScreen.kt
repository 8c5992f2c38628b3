/*
 * Renders the Home dashboard as one scrolling column built from the DashboardViewModel state and
 * the SyncIndicatorViewModel's indicator and collapsed flows. On entering composition it
 * dispatches Start, and every card after that reads only from the collected state. Taps either
 * call the HomeActions callbacks or send period and metric selections back to the view model.
 * Figures lays a group of cards out as equal cells in a row, or as a stacked column, and HomeCard
 * is the shared framed container that MetricCard, Amount, Caption and Line fill. A remembered
 * retry lambda revives dead outbox events for the current tenant and then waits for a sync.
 */
package com.brarolia.pos.home

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ErrorOutline
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.entitlements.ui.PreferencesController
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.MessageBanner
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.SegmentPicker
import com.brarolia.pos.core.ui.components.Severity
import com.brarolia.pos.dashboard.DashboardViewModel
import com.brarolia.pos.dashboard.DashboardViewModel.DashboardAction
import com.brarolia.pos.dashboard.Metric
import com.brarolia.pos.dashboard.MetricDelta
import com.brarolia.pos.dashboard.Period
import com.brarolia.pos.data.sync.SyncIndicatorViewModel
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.sync.OutboxRepository
import com.brarolia.pos.sync.SyncManager
import com.brarolia.pos.sync.ui.SyncStatusCard
import com.brarolia.pos.sync.ui.SyncStatusChip
import com.brarolia.pos.sync2.SyncHelper
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

/**
 * The Home dashboard (AppRoute.Home): the sync indicator, today's sales against the same day a week
 * back, the month and the average ticket, the profit estimate, alerts, top products and the payment
 * mix. [compact] (the compact-mode preference, or a narrow window) stacks the figures in one column.
 */
@Composable
fun HomeScreen(
    actions: HomeActions = HomeActions(),
    compact: Boolean = koinInject<PreferencesController>().state.collectAsState().value.compactMode || LocalWindowSizeClass.current.isCompact,
    viewModel: DashboardViewModel = koinInject(),
    syncIndicator: SyncIndicatorViewModel = koinInject(),
) {
    val state by viewModel.state.collectAsState()
    val sync by syncIndicator.indicatorState.collectAsState()
    val collapsed by syncIndicator.collapsed.collectAsState()
    // Keyed on Unit, so Start is sent once each time the screen enters composition, not on every
    // recomposition; leaving Home and coming back sends it again.
    LaunchedEffect(Unit) { viewModel.dispatch(DashboardAction.Start) }
    // Built here, outside the Column, so the same lambda and coroutine scope serve the sync card's
    // details button for the life of this composition.
    val retryFailed = rememberRetryFailed()

    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // While collapsed, tapping the small chip expands the card through toggleCollapsed. While
        // expanded, the card's sync button runs a manual refresh, dismiss collapses it again, and
        // details runs the retry lambda.
        if (collapsed) SyncStatusChip(sync, onSync = syncIndicator::toggleCollapsed)
        else SyncStatusCard(sync, onSync = syncIndicator::refreshManually, onDismiss = syncIndicator::toggleCollapsed, onDetails = retryFailed)
        // A blank business name falls back to the "Inicio" title.
        Text(state.businessName.ifBlank { "Inicio" }, fontSize = 22.sp, fontWeight = FontWeight.Bold, color = PosPalette.Carbon)
        // The date line is left out until the view model has supplied today's ISO date.
        if (state.todayIso.isNotBlank()) Text(formatLongDate(state.todayIso), color = PosPalette.Steel, fontSize = 13.sp)
        state.error?.let { MessageBanner(it, Icons.Outlined.ErrorOutline, severity = Severity.Danger) }

        // Figures hands each card the modifier it must apply. In a row, weight(1f) plus
        // fillMaxHeight inside an IntrinsicSize.Min height gives the three cards equal widths and
        // the height of the tallest.
        Figures(compact) { m ->
            HomeCard("Ventas de hoy", actions.onOpenSalesHistory, m) {
                // While hero is still null, Amount shows 0 cents and the caption reads "0 tickets
                // · sin comparación", because a null deltaPct takes that branch of delta.
                val hero = state.hero
                Amount(hero?.salesCents)
                Caption("${hero?.ticketCount ?: 0} tickets · ${delta(hero?.deltaPct, "el mismo día de la semana pasada")}")
            }
            MetricCard("Ventas del mes", state.monthSales, actions.onOpenSalesReports, m)
            MetricCard("Ticket promedio (7 días)", state.avgTicket, actions.onOpenSalesReports, m)
        }
        Figures(compact) { m ->
            val profit = state.profit
            // The locked card appears only when a profit exists and is locked. A null profit falls
            // through to the normal card, which then shows 0 cents and a 0.0 margin.
            if (profit != null && profit.locked) {
                HomeCard("Ganancia estimada de hoy", actions.onUnlockProfit, m) {
                    Caption("Disponible en un plan de pago")
                    PosButton("Desbloquear", actions.onUnlockProfit, style = ButtonStyle.Secondary)
                }
            } else {
                HomeCard("Ganancia estimada de hoy", actions.onOpenProfitReport, m) {
                    Amount(profit?.grossProfitCents)
                    Caption("Margen ${MoneyFormatter.formatPercent(profit?.marginPct ?: 0.0)}")
                }
            }
            HomeCard("Alertas de inventario", actions.onOpenStockAlerts, m) {
                val alert = state.inventoryAlert
                // A null alert means there is nothing to report, not that loading failed; both
                // counts come straight from the state.
                Caption(if (alert == null) "Sin alertas" else "${alert.outOfStock} sin stock · ${alert.toReorder} por reponer")
            }
            HomeCard("Último corte", actions.onOpenCashClose, m) {
                val close = state.lastClose
                // Without any close, the card shows only a caption and no amount.
                if (close == null) Caption("Sin cortes registrados")
                else {
                    Amount(close.diffCents)
                    Caption("Diferencia · ${close.registerLabel} · ${formatClosedAt(close.closedAtIso)}")
                }
            }
        }

        HomeCard("Productos más vendidos", null) {
            // The selected segment index is turned into an enum by ordinal, so these labels must
            // stay in the order of Period.entries, and the next list in the order of
            // Metric.entries. Otherwise a tap would select the wrong period or metric.
            SegmentPicker(listOf("Hoy", "7 días", "Mes"), state.topPeriod.ordinal, { viewModel.dispatch(DashboardAction.SelectTopPeriod(Period.entries[it])) })
            SegmentPicker(listOf("Unidades", "Ingresos"), state.topMetric.ordinal, { viewModel.dispatch(DashboardAction.SelectTopMetric(Metric.entries[it])) })
            if (state.rankedTopProducts.isEmpty()) Caption("Sin ventas en el periodo")
            state.rankedTopProducts.forEach {
                // The value column follows the chosen metric: units use the compact number format,
                // and revenue uses formatted cents.
                Line(it.name, if (state.topMetric == Metric.UNITS) MoneyFormatter.formatCompact(it.units) else MoneyFormatter.formatCents(it.revenueCents))
            }
        }
        HomeCard("Formas de pago de hoy", null) {
            // A method code that is not in this map is shown as its raw code.
            val labels = mapOf("CASH" to "Efectivo", "CARD" to "Tarjeta", "TRANSFER" to "Transferencia")
            state.payments?.rows?.forEach { Line(labels[it.method] ?: it.method, MoneyFormatter.formatCents(it.amountCents)) }
            // The commission caption appears only when payments is non-null. With null payments
            // the card shows only its title.
            state.payments?.let { Caption("Comisión estimada de tarjeta: ${MoneyFormatter.formatCents(it.cardCommissionCents)}") }
        }
        PosButton("Ver todos los reportes", actions.onOpenReports, style = ButtonStyle.Ghost)
    }
}

/** Revives the events the server refused and pushes again (only shown while there are any). */
@Composable
private fun rememberRetryFailed(): () -> Unit {
    val syncManager = koinInject<SyncManager>()
    val outbox = koinInject<OutboxRepository>()
    val database = koinInject<EnaroDb>()
    val scope = rememberCoroutineScope()
    // The lambda launches in the composition's scope, so a retry still running is cancelled if
    // Home leaves composition.
    return {
        scope.launch {
            // runCatching swallows any failure, so a failed revive or sync shows no error on this
            // path.
            runCatching {
                // Without a tenant id the revive step is skipped, but awaitSync still runs.
                SyncHelper.getTenantId(database)?.let { outbox.reviveDeadEvents(it) }
                syncManager.awaitSync()
            }
        }
    }
}

@Composable
private fun Figures(compact: Boolean, content: @Composable (Modifier) -> Unit) {
    // Compact mode gives every card the full width, one below another.
    if (compact) Column(verticalArrangement = Arrangement.spacedBy(12.dp)) { content(Modifier.fillMaxWidth()) }
    else Row(Modifier.fillMaxWidth().height(IntrinsicSize.Min), horizontalArrangement = Arrangement.spacedBy(12.dp)) {
        content(Modifier.weight(1f).fillMaxHeight())
    }
}

@Composable
private fun HomeCard(title: String, onClick: (() -> Unit)?, modifier: Modifier = Modifier.fillMaxWidth(), content: @Composable ColumnScope.() -> Unit) {
    val shape = RoundedCornerShape(12.dp)
    // Background and border come before clickable, and padding after it, so the whole framed card
    // is the tap target.
    Column(
        modifier.background(PosPalette.White, shape).border(1.dp, PosPalette.Border, shape)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Text(title, color = PosPalette.Steel, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        content()
    }
}

@Composable
private fun MetricCard(title: String, metric: MetricDelta?, onClick: () -> Unit, modifier: Modifier) = HomeCard(title, onClick, modifier) {
    Amount(metric?.valueCents)
    // delta adds "+" for zero or positive values, so 0.0 reads as a plus figure. A missing
    // baselineLabel leaves the text after "vs." empty.
    Caption(delta(metric?.deltaPct, metric?.baselineLabel ?: ""))
}

@Composable
private fun Amount(cents: Long?) =
    Text(MoneyFormatter.formatCents(cents ?: 0L), fontSize = 24.sp, fontWeight = FontWeight.Bold, color = PosPalette.Carbon)

@Composable
private fun Caption(text: String) = Text(text, fontSize = 12.sp, color = PosPalette.Steel)

@Composable
private fun Line(label: String, value: String) = Row(Modifier.fillMaxWidth()) {
    Text(label, Modifier.weight(1f), fontSize = 13.sp, color = PosPalette.Carbon)
    Text(value, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, color = PosPalette.Carbon)
}

/** "+20.0% vs. mes anterior", or "sin comparación" when there is no base. */
private fun delta(pct: Double?, baseline: String): String =
    if (pct == null) "sin comparación" else "${if (pct >= 0) "+" else ""}${MoneyFormatter.formatPercent(pct)} vs. $baseline"
