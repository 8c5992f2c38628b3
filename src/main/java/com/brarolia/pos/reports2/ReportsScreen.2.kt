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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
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
import com.brarolia.pos.core.permissions.currentPermissions
import com.brarolia.pos.core.permissions.hasPermission
import com.brarolia.pos.core.reporting.ChartData
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.ui.components.ButtonStyle as ButtonVariant
import com.brarolia.pos.core.ui.components.Dialog as PosBottomSheet
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.TableCellFrame as PosCard
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.ui.components.EnaroSegmentOption as SegmentOption
import com.brarolia.pos.core.ui.components.SegmentedControl as SegmentedSelector
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass as LocalWindowSize
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.auth.model.LoginViewModel
import com.brarolia.pos.reports.SalesTrendPeriod
import com.brarolia.pos.abc.ReportViewModel
import com.brarolia.pos.abc.ReportViewModel.ExportParams
import com.brarolia.pos.abc.ReportViewModel.ReportStateHolder
import com.brarolia.pos.abc.ReportViewModel.ReportTab
import com.brarolia.pos.feature.reports.ui.chart.ReportChart
import com.brarolia.pos.shared.api.rbac.Permission
import kotlinx.coroutines.launch
import org.koin.compose.koinInject

@Composable
fun ReportsScreen(
    compact: Boolean,
    viewModel: ReportViewModel = koinInject(),
    loginViewModel: LoginViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject()
) {
    val authState by loginViewModel.state.collectAsState()
    val authenticated = authState as? AuthState.Authenticated
    // When compact is false the screen shows only the locked-feature card and returns here, so no
    // state is collected, no report is loaded and no effects run.
    if (!compact) {
        LockedFeatureCard(
            "Reportes de ventas",
            "Conoce tus productos estrella, el desempeño por cajero y la tendencia de tus ingresos."
        )
        return
    }
    val reportState by viewModel.state.collectAsState()
    val snackbarHostState = remember { SnackbarHostState() }
    val permissions: List<String> = currentPermissions()
    // Keyed on the user id, so the loader is dispatched again only when a different user signs in.
    // Permissions are read when the effect starts, and a change in permissions alone does not
    // restart it.
    LaunchedEffect(authenticated?.user?.id) {
        // Nothing is loaded until there is an authenticated user. Signing out changes the key but
        // dispatches nothing.
        if (authenticated == null) return@LaunchedEffect
        viewModel.dispatch(
            ReportStateHolder.ReportLoader(
                authenticated.user.id,
                hasPermission(permissions, Permission.REPORTS_READ)
            )
        )
    }

    // Keyed on Unit, so there is one collector for as long as the screen is composed. Each event
    // gets its own child coroutine, so an export that waits on a file dialog does not hold back
    // the next event. These children are cancelled when the screen leaves composition.
    LaunchedEffect(Unit) {
        viewModel.events.collect { event ->
            launch { exporter.handle(event, fileDialogs, snackbarHostState) }
        }
    }
    // Both messages key this effect. If an info message arrives while an error snackbar is up, the
    // effect restarts and cancels that snackbar. Its acknowledgement is never sent, so the error
    // is shown again before the info.
    LaunchedEffect(reportState.errorMessage, reportState.infoMessage) {
        // The error is always shown before the info message. showSnackbar suspends until the
        // snackbar closes, so the info waits its turn.
        reportState.errorMessage?.let { message ->
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
            // The acknowledgement is sent only after the snackbar closes, which clears the
            // message. Without it the message stays set and shows again on the next key change.
            viewModel.dispatch(ReportStateHolder.ErrorShown)
        }
        reportState.infoMessage?.let { message ->
            snackbarHostState.showSnackbar(message, duration = SnackbarDuration.Short)
            viewModel.dispatch(ReportStateHolder.MessageShown)
        }
    }
    Scaffold(
        snackbarHost = {
            SnackbarHost(hostState = snackbarHostState)
        }
    ) { padding ->
        ReportsLayout(
            reportState,
            viewModel,
            exporter.isSupported,
            Modifier.fillMaxSize().padding(padding)
        )
    }
}

@Composable
private fun ReportsLayout(
    reportState: ExportParams,
    viewModel: ReportViewModel,
    exportEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    // The layout follows the current window size, not the compact parameter. The wide layout is
    // used whenever the window is not compact.
    if (LocalWindowSize.current.isCompact) {
        CompactReports(reportState, viewModel, exportEnabled, modifier)
    } else {
        WideReports(reportState, viewModel, exportEnabled, modifier)
    }
}

@Composable
private fun WideReports(
    state: ExportParams,
    viewModel: ReportViewModel,
    exportEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    Box(modifier) {
        Column(Modifier.fillMaxSize().padding(20.dp)) {
            Text(
                "Reportes de ventas",
                color = PosColors.TextPrimary,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            Spacer(modifier = Modifier.height(12.dp))
            KpiCards(state)
            Spacer(modifier = Modifier.height(12.dp))
            FilterBar(state, viewModel, exportEnabled)
            Spacer(modifier = Modifier.height(12.dp))
            // The selected index is the tab's ordinal and maps back through ReportTab.entries, so
            // the label list must keep enum order.
            ReportTabRow(
                ReportTab.entries.map { it.label },
                state.tab.ordinal,
                { index -> viewModel.dispatch(ReportStateHolder.ReportTabSelector(ReportTab.entries[index])) }
            )
            Spacer(modifier = Modifier.height(8.dp))
            if (state.tab == ReportTab.TRENDS) {
                PeriodSelector(state, viewModel)
                Spacer(modifier = Modifier.height(8.dp))
            }
            // weight(1f) gives the table whatever height is left below the header, filters and
            // tabs.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                when (state.tab) {
                    ReportTab.BY_PRODUCT -> ProductTableHeader(state, viewModel)
                    ReportTab.BY_USER -> UserTableHeader(state)
                    ReportTab.BY_REGISTER -> RegisterTableHeader(state)
                    ReportTab.BY_CATEGORY -> CategoryTableHeader(state)
                    ReportTab.TRENDS -> TrendTableHeader(state)
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun KpiCards(state: ExportParams) {
    // With no KPI data, every card shows a placeholder: "$0.00", "0" or a dash.
    val dto = state.kpis
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // Net sales is total minus refunds. For example, 15000 cents in sales with 2500 cents
        // refunded shows net 12500 cents. Refunds get a leading minus only when they are above
        // zero, and anything else shows "$0.00".
        KpiCard("Total ventas", dto?.let { formatCents(it.totalSalesCents) } ?: "$0.00", Modifier.weight(1f))
        KpiCard(
            "Devoluciones",
            dto?.let { if (it.refundsCents > 0L) "-" + formatCents(it.refundsCents) else "$0.00" } ?: "$0.00",
            Modifier.weight(1f)
        )
        KpiCard(
            "Ventas netas",
            dto?.let { formatCents(it.totalSalesCents - it.refundsCents) } ?: "$0.00",
            Modifier.weight(1f)
        )
        KpiCard("Número ventas", (dto?.salesCount ?: 0).toString(), Modifier.weight(1f))
        KpiCard("Ticket promedio", dto?.let { formatCents(it.avgTicketCents) } ?: "$0.00", Modifier.weight(1f))
        KpiCard("Producto estrella", dto?.topProductName ?: "—", Modifier.weight(1f))
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun FilterBar(
    state: ExportParams,
    viewModel: ReportViewModel,
    exportEnabled: Boolean
) {
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        PosTextField(
            state.fromDate,
            { viewModel.dispatch(ReportStateHolder.FromDateChanged(it)) },
            Modifier.width(130.dp),
            "Desde"
        )
        PosTextField(
            state.toDate,
            { viewModel.dispatch(ReportStateHolder.ToDateChanged(it)) },
            Modifier.width(130.dp),
            "Hasta"
        )
        FilterDropdown(
            "Categoría",
            state.categories,
            state.categoryId,
            "Todas",
            { viewModel.dispatch(ReportStateHolder.CategorySelected(it)) }
        )
        FilterDropdown(
            "Caja",
            state.registers,
            state.registerId,
            "Todas",
            { viewModel.dispatch(ReportStateHolder.RegisterSelected(it)) }
        )
        // The user filter appears only when the state allows filtering by user. The compact filter
        // sheet applies the same rule.
        if (state.canFilterByUser) {
            FilterDropdown(
                "Usuario",
                state.users,
                state.userId,
                "Todos",
                { viewModel.dispatch(ReportStateHolder.UserSelected(it)) }
            )
        }
        PosButton(
            "Limpiar",
            { viewModel.dispatch(ReportStateHolder.ClearFilters) },
            variant = ButtonVariant.Secondary
        )
        // In this FlowRow the weighted spacer takes the leftover width, which pushes the export
        // button to the end of its row.
        Spacer(Modifier.weight(1f))
        ExportButton(
            state.tab.exportType,
            exportEnabled,
            { type -> viewModel.dispatch(ReportStateHolder.Export(type)) }
        )
    }
}

@Composable
private fun PeriodSelector(state: ExportParams, viewModel: ReportViewModel) {
    // The three labels match SalesTrendPeriod by position. A tap maps its index straight back into
    // SalesTrendPeriod.entries, so the label order must match the enum order.
    ReportTabRow(
        listOf("Diario", "Semanal", "Mensual"),
        state.period.ordinal,
        { index -> viewModel.dispatch(ReportStateHolder.PeriodSelected(SalesTrendPeriod.entries[index])) }
    )
}

@Composable
private fun ProductTableHeader(
    state: ExportParams,
    viewModel: ReportViewModel
) {
    // Each header's weight must equal the weight of the cell beneath it, or the columns drift
    // apart. Here the weights add up to 7.8, so "Producto" takes 2.0 / 7.8, about 26% of the
    // width.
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
        items(state.productRows.size) { index ->
            val row = state.productRows[index]
            TableRow {
                TableCell(row.productName, 2.0f)
                // A missing SKU shows blank, and a missing category shows a dash.
                TableCell(row.sku ?: "", 1.0f)
                TableCell(row.categoryName ?: "—", 1.0f)
                TableCell(formatQuantity(row.unitsSold), 1.0f)
                TableCell(formatCents(row.totalCents), 1.0f)
                TableCell(formatCents(row.avgUnitPriceCents), 1.0f)
                TableCell(formatDecimal(row.percentage, 1) + "%", 0.8f)
            }
        }
        // Only the product tab pages its results. "Cargar más" is appended after the rows that are
        // already loaded.
        if (state.hasMoreProducts) {
            item {
                Box(
                    Modifier.fillMaxWidth().padding(10.dp),
                    contentAlignment = Alignment.Center
                ) {
                    PosButton(
                        "Cargar más",
                        { viewModel.dispatch(ReportStateHolder.LoadMore) },
                        variant = ButtonVariant.Secondary
                    )
                }
            }
        }
    }
}

@Composable
private fun UserTableHeader(state: ExportParams) {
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
        items(state.userRows.size) { index ->
            val row = state.userRows[index]
            TableRow {
                TableCell(row.userName, 2.0f)
                TableCell(row.salesCount.toString(), 1.0f)
                TableCell(formatCents(row.totalCents), 1.0f)
                TableCell(formatCents(row.avgTicketCents), 1.0f)
                TableCell(row.topProduct ?: "—", 1.6f)
            }
        }
    }
}

@Composable
private fun RegisterTableHeader(state: ExportParams) {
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
        items(state.registerRows.size) { index ->
            val row = state.registerRows[index]
            // A register without any payment breakdown shows dashes instead of zero amounts.
            val noBreakdown = row.cashTotalCents == 0L &&
                row.cardTotalCents == 0L &&
                row.transferTotalCents == 0L
            TableRow {
                TableCell(row.registerId, 1.2f)
                TableCell(row.branchId, 1.0f)
                TableCell(row.salesCount.toString(), 1.0f)
                TableCell(formatCents(row.totalCents), 1.0f)
                // All three payment columns share one noBreakdown flag, so they show dashes
                // together or amounts together.
                TableCell(if (noBreakdown) "—" else formatCents(row.cashTotalCents), 1.0f)
                TableCell(if (noBreakdown) "—" else formatCents(row.cardTotalCents), 1.0f)
                TableCell(if (noBreakdown) "—" else formatCents(row.transferTotalCents), 1.0f)
            }
        }
    }
}

@Composable
private fun CategoryTableHeader(state: ExportParams) {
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
        items(state.categoryRows.size) { index ->
            val row = state.categoryRows[index]
            TableRow {
                TableCell(row.categoryName, 2.0f)
                TableCell(row.productCount.toString(), 1.0f)
                TableCell(formatQuantity(row.unitsSold), 1.0f)
                TableCell(formatCents(row.totalCents), 1.0f)
                TableCell(formatDecimal(row.percentage, 1) + "%", 1.0f)
            }
        }
    }
}

@Composable
private fun TrendTableHeader(state: ExportParams) {
    ReportTable(
        listOf(
            "Periodo" to 2.0f,
            "Ventas" to 1.0f,
            "Total" to 1.0f,
            "Ticket prom." to 1.0f
        ),
        state.trendRows.isEmpty()
    ) {
        items(state.trendRows.size) { index ->
            val row = state.trendRows[index]
            TableRow {
                TableCell(row.period, 2.0f)
                TableCell(row.salesCount.toString(), 1.0f)
                TableCell(formatCents(row.totalCents), 1.0f)
                TableCell(formatCents(row.avgTicketCents), 1.0f)
            }
        }
    }
}

@Composable
private fun CompactReports(
    state: ExportParams,
    viewModel: ReportViewModel,
    exportEnabled: Boolean,
    modifier: Modifier = Modifier
) {
    var showFilters by remember { mutableStateOf(false) }
    // A null value means no detail sheet is open. Otherwise the pair holds the sheet title and its
    // rows.
    var detail by remember { mutableStateOf<Pair<String, List<DetailEntry>>?>(null) }
    val kpis = state.kpis
    // The chip label falls back to the generic filter name when the selected id is not among the
    // loaded options. Each chip clears only its own filter by dispatching null.
    val activeFilters = buildList {
        state.categoryId?.let { id ->
            val label = state.categories.firstOrNull { it.id == id }?.label ?: "Categoría"
            add(ActiveFilter(label, { viewModel.dispatch(ReportStateHolder.CategorySelected(null)) }))
        }
        state.registerId?.let { id ->
            val label = state.registers.firstOrNull { it.id == id }?.label ?: "Caja"
            add(ActiveFilter(label, { viewModel.dispatch(ReportStateHolder.RegisterSelected(null)) }))
        }
        state.userId?.let { id ->
            val label = state.users.firstOrNull { it.id == id }?.label ?: "Usuario"
            add(ActiveFilter(label, { viewModel.dispatch(ReportStateHolder.UserSelected(null)) }))
        }
    }
    // This decides whether the empty state offers to clear filters.
    val hasActiveFilters = activeFilters.isNotEmpty()
    val onClearFilters = { viewModel.dispatch(ReportStateHolder.ClearFilters) }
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
            FilterSummaryBar(activeFilters.size, { showFilters = true }, activeFilters)
            ReportTabRow(
                ReportTab.entries.map { it.label },
                state.tab.ordinal,
                { index -> viewModel.dispatch(ReportStateHolder.ReportTabSelector(ReportTab.entries[index])) }
            )
            if (state.tab == ReportTab.TRENDS) {
                // If SalesTrendPeriod has more entries than these labels, getOrElse falls back to
                // the enum name instead of throwing.
                val labels = listOf("Diario", "Semanal", "Mensual")
                val options = SalesTrendPeriod.entries.mapIndexed { index, period ->
                    SegmentOption(period, labels.getOrElse(index) { period.name })
                }
                SegmentedSelector(
                    options,
                    state.period,
                    { period -> viewModel.dispatch(ReportStateHolder.PeriodSelected(period)) }
                )
            }
        }
    ) {
        item {
            CompactKpiRow(
                listOf(
                    KpiItem("Total ventas", kpis?.let { formatCents(it.totalSalesCents) } ?: "$0.00"),
                    KpiItem(
                        "Devoluciones",
                        kpis?.let { if (it.refundsCents > 0L) "-" + formatCents(it.refundsCents) else "$0.00" }
                            ?: "$0.00"
                    ),
                    KpiItem(
                        "Ventas netas",
                        kpis?.let { formatCents(it.totalSalesCents - it.refundsCents) } ?: "$0.00"
                    ),
                    KpiItem("# ventas", (kpis?.salesCount ?: 0).toString()),
                    KpiItem("Ticket prom.", kpis?.let { formatCents(it.avgTicketCents) } ?: "$0.00"),
                    KpiItem("Producto estrella", kpis?.topProductName ?: "—")
                )
            )
        }
        when (state.tab) {
            ReportTab.BY_PRODUCT -> {
                val rows = state.productRows
                // The spinner appears only while loading with no rows. A reload keeps the previous
                // rows on screen until new ones arrive.
                if (state.isLoading && rows.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                } else if (rows.isEmpty()) {
                    item { EmptyReportState(hasActiveFilters, onClearFilters) }
                } else {
                    items(rows) { row ->
                        ListItem(
                            headlineContent = { Text(row.productName) },
                            supportingContent = { Text(formatCents(row.totalCents)) },
                            modifier = Modifier.clickable {
                                detail = row.productName to listOf(
                                    DetailEntry("Unidades", formatQuantity(row.unitsSold)),
                                    DetailEntry("Ingreso", formatCents(row.totalCents))
                                )
                            }
                        )
                    }
                }
                // This check sits outside the row branches, so "Cargar más" can appear under the
                // spinner or the empty state whenever hasMoreProducts is set.
                if (state.hasMoreProducts) {
                    item {
                        LoadMoreItem(onLoadMore = { viewModel.dispatch(ReportStateHolder.LoadMore) })
                    }
                }
            }
            ReportTab.BY_USER -> {
                val rows = state.userRows
                if (state.isLoading && rows.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                } else if (rows.isEmpty()) {
                    item { EmptyReportState(hasActiveFilters, onClearFilters) }
                } else {
                    items(rows) { row ->
                        ListItem(
                            headlineContent = { Text(row.userName) },
                            supportingContent = { Text(formatCents(row.totalCents)) },
                            modifier = Modifier.clickable {
                                detail = row.userName to listOf(
                                    DetailEntry("Ventas", row.salesCount.toString()),
                                    DetailEntry("Total", formatCents(row.totalCents))
                                )
                            }
                        )
                    }
                }
            }
            ReportTab.BY_REGISTER -> {
                val rows = state.registerRows
                if (state.isLoading && rows.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                } else if (rows.isEmpty()) {
                    item { EmptyReportState(hasActiveFilters, onClearFilters) }
                } else {
                    items(rows) { row ->
                        ListItem(
                            headlineContent = { Text(row.registerId) },
                            supportingContent = { Text(formatCents(row.totalCents)) },
                            modifier = Modifier.clickable {
                                detail = row.registerId to listOf(
                                    DetailEntry("Sucursal", row.branchId),
                                    DetailEntry("Total", formatCents(row.totalCents))
                                )
                            }
                        )
                    }
                }
            }
            ReportTab.BY_CATEGORY -> {
                val rows = state.categoryRows
                if (state.isLoading && rows.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                } else if (rows.isEmpty()) {
                    item { EmptyReportState(hasActiveFilters, onClearFilters) }
                } else {
                    items(rows) { row ->
                        ListItem(
                            headlineContent = { Text(row.categoryName) },
                            supportingContent = { Text(formatCents(row.totalCents)) },
                            modifier = Modifier.clickable {
                                detail = row.categoryName to listOf(
                                    DetailEntry("Productos", row.productCount.toString()),
                                    DetailEntry("Total", formatCents(row.totalCents))
                                )
                            }
                        )
                    }
                }
            }
            ReportTab.TRENDS -> {
                val rows = state.trendRows
                // The chart sits above the list and only when there are rows. Its values are the
                // raw cent totals converted to Double, not currency units.
                if (rows.isNotEmpty()) {
                    item {
                        PosCard {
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
                if (state.isLoading && rows.isEmpty()) {
                    item {
                        Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) {
                            CircularProgressIndicator()
                        }
                    }
                } else if (rows.isEmpty()) {
                    item { EmptyReportState(hasActiveFilters, onClearFilters) }
                } else {
                    items(rows) { row ->
                        ListItem(
                            headlineContent = { Text(row.period) },
                            supportingContent = { Text(formatCents(row.totalCents)) },
                            modifier = Modifier.clickable {
                                detail = row.period to listOf(
                                    DetailEntry("Ventas", row.salesCount.toString()),
                                    DetailEntry("Total", formatCents(row.totalCents))
                                )
                            }
                        )
                    }
                }
            }
        }
    }
    // Both sheets sit outside the list, so they stay open while the list recomposes underneath
    // them.
    if (showFilters) {
        FiltersSheet(state, viewModel, { showFilters = false })
    }
    // Dismissing the sheet resets detail to null, which removes it.
    detail?.let { (title, entries) ->
        DetailSheet(title, entries, { detail = null })
    }
}

@Composable
private fun FiltersSheet(
    state: ExportParams,
    viewModel: ReportViewModel,
    onDismiss: () -> Unit
) {
    // Each filter edit is dispatched as soon as it is made. Closing the sheet, by either button or
    // by dismissal, neither reverts nor re-applies anything.
    PosBottomSheet(
        onDismiss,
        title = "Filtros",
        heightFraction = 0.75f,
        footer = {
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp)
            ) {
                PosButton(
                    "Limpiar",
                    { viewModel.dispatch(ReportStateHolder.ClearFilters) },
                    Modifier.weight(1f),
                    ButtonVariant.Secondary
                )
                // "Aplicar filtros" only closes the sheet, because the filters have already been
                // dispatched.
                PosButton(
                    "Aplicar filtros",
                    onDismiss,
                    Modifier.weight(2f),
                    ButtonVariant.Primary
                )
            }
        }
    ) {
        // weight(1f) keeps the footer visible and lets only the fields scroll.
        Column(
            Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp),
            verticalArrangement = Arrangement.spacedBy(13.dp)
        ) {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                PosTextField(
                    state.fromDate,
                    { viewModel.dispatch(ReportStateHolder.FromDateChanged(it)) },
                    Modifier.weight(1f),
                    "Desde"
                )
                PosTextField(
                    state.toDate,
                    { viewModel.dispatch(ReportStateHolder.ToDateChanged(it)) },
                    Modifier.weight(1f),
                    "Hasta"
                )
            }
            FilterDropdown(
                "Categoría",
                state.categories,
                state.categoryId,
                "Todas",
                { viewModel.dispatch(ReportStateHolder.CategorySelected(it)) }
            )
            FilterDropdown(
                "Caja",
                state.registers,
                state.registerId,
                "Todas",
                { viewModel.dispatch(ReportStateHolder.RegisterSelected(it)) }
            )
            if (state.canFilterByUser) {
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
