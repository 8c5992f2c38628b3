/*
 * Route-level report screens that all render through one shared frame. Each public screen shows a
 * locked placeholder when not enabled. Otherwise it collects its view model's state and turns it
 * into filter controls, KPI cards, table columns and rows, and it wires its view model's own
 * intents into the frame's callbacks. ReportFrame sends the start callback once and collects the
 * view model's effect stream for export. It shows error and message text in a snackbar and reports
 * back which one was shown. On compact windows it shows tappable cards, and everywhere else a
 * fixed-height table. A tapped card or row stores a title with detail lines in a state holder, and
 * a detail sheet shows it until dismissal clears that holder.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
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
import androidx.compose.runtime.remember
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.material3.Checkbox
import androidx.compose.runtime.rememberCoroutineScope
import com.brarolia.pos.abc.AbcAnalysisViewModel
import com.brarolia.pos.abc.HistoryExportPresenter
import com.brarolia.pos.abc.InventoryAdjustmentViewModel
import com.brarolia.pos.abc.PurchasesEvent
import com.brarolia.pos.abc.PurchasesKind
import com.brarolia.pos.abc.PurchasesViewModel
import com.brarolia.pos.abc.PurchasesViewModel.Action as PA
import com.brarolia.pos.abc.HistoryExportPresenter.Action as HA
import com.brarolia.pos.reports.FilterOption
import com.brarolia.pos.reports.OperationsRowKind
import kotlinx.coroutines.launch
import com.brarolia.pos.abc.CustomerReportViewModel
import com.brarolia.pos.abc.ReorderViewModel
import com.brarolia.pos.abc.WholesaleReportViewModel
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.core.format.MoneyFormatter.formatDecimal
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.feature.reports.components.ExportFormatSelector
import com.brarolia.pos.feature.reports.components.FilterDropdown
import com.brarolia.pos.feature.reports.components.PeriodSelector
import com.brarolia.pos.feature.reports.components.ProLockedContent
import com.brarolia.pos.feature.reports.components.ReportTable
import com.brarolia.pos.feature.reports.components.TableCell
import com.brarolia.pos.feature.reports.components.TableRow
import com.brarolia.pos.reports.AbcMetric
import kotlinx.coroutines.flow.Flow
import org.koin.compose.koinInject

/**
 * The frame every route-only report shares: snackbar for messages, export collection, a filter row
 * with the export buttons, the KPI cards and one table.
 */
@Composable
private fun <E> ReportFrame(
    title: String,
    error: String?,
    message: String?,
    onShown: (error: Boolean) -> Unit,
    effects: Flow<E>,
    toJob: (E) -> ExportJob?,
    onStart: () -> Unit,
    fileDialogs: FileDialogs,
    exporter: ReportExporter,
    onExport: (ExportFormat) -> Unit,
    filters: @Composable () -> Unit,
    kpis: List<ReportKpi>,
    columns: List<Pair<String, Float>>,
    isEmpty: Boolean,
    rows: LazyListScope.() -> Unit,
    extra: @Composable ColumnScope.() -> Unit = {},
    cards: (LazyListScope.(MutableState<Pair<String, List<ReportDetailRow>>?>) -> Unit)? = null,
) {
    // Holds the title and lines of the tapped card, and null means no sheet. It is remembered so
    // the open sheet survives recomposition, and card builders receive this same holder so they
    // can fill it.
    val detail = remember { mutableStateOf<Pair<String, List<ReportDetailRow>>?>(null) }
    // Compact mode needs both a compact window and a cards builder. A screen that passes no cards
    // always gets the table, even on a phone. This also guarantees cards is non-null wherever
    // compact is true, which the forced unwrap below relies on.
    val compact = cards != null && LocalWindowSizeClass.current.isCompact
    // One host per frame, remembered so queued snackbars are kept across recompositions. Both the
    // message effect and the export collector post to it.
    val snackbarHostState = remember { SnackbarHostState() }
    // The Unit key runs this once when the frame enters composition, so recomposition never
    // repeats the start or load request. It runs again only if the frame leaves composition and
    // comes back.
    LaunchedEffect(Unit) { onStart() }
    // Effects are collected for as long as the frame is composed. Each screen's toJob uses a safe
    // cast, so any effect that is not its export variant maps to null rather than to a job.
    LaunchedEffect(Unit) { effects.collect(ExportCollector(this, fileDialogs, snackbarHostState, exporter, toJob)) }
    // Keyed on both texts, so a change to either one cancels the running effect and restarts it
    // with the new pair. showSnackbar suspends until the snackbar is gone, so when both are set
    // the error appears first and the message only after it. A cancelled effect skips the onShown
    // call for the snackbar it interrupted.
    LaunchedEffect(error, message) {
        error?.let { snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Short); onShown(true) }
        // onShown(false) tells the screen that the informational message, not the error, was
        // displayed. Screens map this flag to their dismiss-message intent.
        message?.let { snackbarHostState.showSnackbar(it, duration = SnackbarDuration.Short); onShown(false) }
    }
    // The inner padding from the scaffold is applied to the report layout so content sits inside
    // the area the scaffold leaves free.
    Scaffold(snackbarHost = { SnackbarHost(snackbarHostState) }) { padding ->
        ReportLayout(title, Modifier.fillMaxSize().padding(padding), header = {
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                // Screens emit several controls from this slot, and they all become siblings in
                // this row ahead of the export selector.
                filters()
                // XLSX is preselected, and the selector follows exporter.isEnabled. The chosen
                // format goes to the screen's export intent, and the finished document comes back
                // through the effect collection started above.
                ExportFormatSelector(ExportFormat.XLSX, exporter.isEnabled, onExport)
            }
            ItemsList(kpis)
            extra()
        }) {
            // Compact windows list the report's own cards; a tapped card fills detail.
            if (compact && !isEmpty) cards!!(detail)
            else item { Box(Modifier.fillMaxWidth().height(480.dp)) { ReportTable(columns, isEmpty, rows) } }
        }
    }
    // The sheet is composed outside the scaffold and only while detail is set. Its dismiss
    // callback clears detail, which removes the sheet on the next composition. The destructured
    // title shadows the frame's title parameter inside this lambda.
    detail.value?.let { (title, lines) -> ReportDetailSheet(title, lines) { detail.value = null } }
}

/**
 * Emits three sibling controls into the caller's row. The dates stay free text and go to the
 * callbacks unchanged, so any parsing or validation happens in the view model.
 */
@Composable
private fun DateFilters(from: String, to: String, onFrom: (String) -> Unit, onTo: (String) -> Unit, onClear: () -> Unit) {
    PosTextField(from, onFrom, Modifier.width(130.dp), "Desde")
    PosTextField(to, onTo, Modifier.width(130.dp), "Hasta")
    PosButton("Limpiar", onClear, style = ButtonStyle.Secondary)
}

/** What and how much to buy, from the demand of the last days and the lead time. */
@Composable
fun ReorderReportScreen(
    enabled: Boolean,
    viewModel: ReorderViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // The early return means a locked screen never collects state and never composes ReportFrame.
    // As a result, the start intent is not sent and no export effects are collected.
    if (!enabled) return ProLockedContent("Sugerencia de compra", "Qué y cuánto reordenar según tu venta diaria y tus mínimos.")
    val state by viewModel.state.collectAsState()
    val result = state.result
    val rows = result?.rows.orEmpty()
    // The lead-days field dispatches only text that parses as an Int. Empty or non-numeric input
    // sends nothing, and the field keeps showing the stored number because its value is read back
    // from state.
    ReportFrame(
        "Sugerencia de compra", state.error, state.message,
        { viewModel.onIntent(if (it) ReorderViewModel.Intent.DismissError else ReorderViewModel.Intent.DismissMessage) },
        viewModel.eventFlow, { (it as? ReorderViewModel.ExportEvent.Export)?.let { e -> ExportJob(e.format, e.doc, e.fileName) } },
        { viewModel.onIntent(ReorderViewModel.Intent.Start) }, fileDialogs, exporter,
        { viewModel.onIntent(ReorderViewModel.Intent.Export(it)) },
        filters = {
            PeriodSelector(viewModel.dayOptions.map { "$it días" }, viewModel.dayOptions.indexOf(state.days).coerceAtLeast(0)) {
                // The selected index is indexOf(state.days) raised to at least 0. A days value
                // outside dayOptions, which gives -1, therefore highlights the first option. A
                // tapped index maps back to the option's value before dispatch, so the view model
                // only ever receives listed values.
                viewModel.onIntent(ReorderViewModel.Intent.SetDays(viewModel.dayOptions[it]))
            }
            PosTextField(state.leadDays.toString(), { v -> v.toIntOrNull()?.let { viewModel.onIntent(ReorderViewModel.Intent.SetLeadDays(it)) } },
                Modifier.width(110.dp), "Días de entrega")
            FilterDropdown("Categoría", state.categories, state.categoryId, "Todas") { viewModel.onIntent(ReorderViewModel.Intent.SetCategory(it)) }
        },
        kpis = listOf(
            ReportKpi("A reordenar", (result?.toReorderCount ?: 0).toString()),
            ReportKpi("Costo estimado", formatCents(result?.estimatedCostCents ?: 0L)),
            ReportKpi("Bajo mínimo", (result?.belowMinimumCount ?: 0).toString(), accent = (result?.belowMinimumCount ?: 0) > 0),
        ),
        columns = listOf("Producto" to 2f, "Proveedor" to 1.2f, "Stock" to 0.8f, "Mínimo" to 0.8f, "Punto reorden" to 1f, "Sugerido" to 1f, "Costo" to 1f),
        isEmpty = rows.isEmpty(),
        rows = {
            items(rows) { r ->
                TableRow {
                    // A missing supplier shows a dash. The column weights here must stay in step
                    // with the weights in the columns list so cells line up under their headers.
                    TableCell(r.productName, 2f); TableCell(r.supplierName ?: "—", 1.2f)
                    TableCell(formatCompact(r.currentStock), 0.8f); TableCell(formatCompact(r.minimumStock), 0.8f)
                    // The suggested quantity carries the product's base unit, while stock, minimum
                    // and reorder point are shown without a unit.
                    TableCell(formatCompact(r.reorderPoint), 1f); TableCell("${formatCompact(r.suggestedQty)} ${r.baseUnit}", 1f)
                    TableCell(formatCents(r.estimatedCostCents), 1f)
                }
            }
        },
        cards = { d -> items(rows.size, contentType = ItemLookup(rows)) { ItemCardContent(rows, d)(this, it) } },
    )
}

/** Products ranked into A, B and C by revenue or profit (Pareto). */
@Composable
fun AbcReportScreen(
    enabled: Boolean,
    viewModel: AbcAnalysisViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // Same lock rule as the other screens: nothing is loaded until the feature is enabled.
    if (!enabled) return ProLockedContent("Análisis ABC", "El 20% de tus productos que da el 80% de tus ventas.")
    val state by viewModel.state.collectAsState()
    val result = state.result
    val rows = result?.rows.orEmpty()
    // No cards builder is passed, so this report always shows the table, even on compact windows.
    ReportFrame(
        "Análisis ABC", state.error, state.message,
        { viewModel.handleIntent(if (it) AbcAnalysisViewModel.Intent.DismissError else AbcAnalysisViewModel.Intent.DismissMessage) },
        viewModel.effectFlow, { (it as? AbcAnalysisViewModel.Effect.Export)?.let { e -> ExportJob(e.format, e.doc, e.fileName) } },
        { viewModel.handleIntent(AbcAnalysisViewModel.Intent.Start) }, fileDialogs, exporter,
        { viewModel.handleIntent(AbcAnalysisViewModel.Intent.Export(it)) },
        filters = {
            DateFilters(state.dateFrom, state.dateTo, { viewModel.handleIntent(AbcAnalysisViewModel.Intent.SetDateFrom(it)) },
                { viewModel.handleIntent(AbcAnalysisViewModel.Intent.SetDateTo(it)) }, { viewModel.handleIntent(AbcAnalysisViewModel.Intent.ClearFilters) })
            PeriodSelector(AbcMetric.entries.map { it.label }, state.base.ordinal) { viewModel.handleIntent(AbcAnalysisViewModel.Intent.SetBase(AbcMetric.entries[it])) }
            FilterDropdown("Categoría", state.categories, state.categoryId, "Todas") { viewModel.handleIntent(AbcAnalysisViewModel.Intent.SetCategory(it)) }
        },
        kpis = listOf(
            ReportKpi("Clase A", (result?.countA ?: 0).toString()),
            ReportKpi("Clase B", (result?.countB ?: 0).toString()),
            ReportKpi("Clase C", (result?.countC ?: 0).toString()),
            ReportKpi("Aporte de A", formatDecimal(result?.classAContributionPct ?: 0.0, 1) + "%"),
        ),
        columns = listOf("Clase" to 0.6f, "Producto" to 2f, "Ingreso" to 1f, "Ganancia" to 1f, "% indiv." to 0.8f, "% acum." to 0.8f),
        isEmpty = rows.isEmpty(),
        rows = {
            items(rows) { r ->
                TableRow {
                    // The class column prints the enum name, so it shows the letters A, B or C
                    // directly.
                    TableCell(r.abcClass.name, 0.6f); TableCell(r.productName, 2f)
                    TableCell(formatCents(r.revenueCents), 1f); TableCell(formatCents(r.profitCents), 1f)
                    // Both percentages are formatted to one decimal, and cumulative is the running
                    // share the ranking accumulates to.
                    TableCell(formatDecimal(r.individualPct, 1) + "%", 0.8f); TableCell(formatDecimal(r.cumulativePct, 1) + "%", 0.8f)
                }
            }
        },
    )
}

/** What part of sales went at wholesale prices. */
@Composable
fun WholesaleReportScreen(
    enabled: Boolean,
    viewModel: WholesaleReportViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // The lock text is shown instead of the report when the feature is off.
    if (!enabled) return ProLockedContent("Mayoreo vs Menudeo", "Qué parte de tus ventas es mayoreo y en qué productos.")
    // This view model exposes its state as stateFlow, unlike the others here, which use state.
    val state by viewModel.stateFlow.collectAsState()
    val result = state.result
    val rows = result?.rows.orEmpty()
    // Only date filters apply to this report, and an empty result shows zeros in every KPI.
    ReportFrame(
        "Mayoreo vs Menudeo", state.error, state.message,
        { viewModel.dispatch(if (it) WholesaleReportViewModel.Action.DismissError else WholesaleReportViewModel.Action.DismissMessage) },
        viewModel.effectFlow, { (it as? WholesaleReportViewModel.Effect.Export)?.let { e -> ExportJob(e.format, e.doc, e.fileName) } },
        { viewModel.dispatch(WholesaleReportViewModel.Action.Start) }, fileDialogs, exporter,
        { viewModel.dispatch(WholesaleReportViewModel.Action.Export(it)) },
        filters = {
            DateFilters(state.dateFrom, state.dateTo, { viewModel.dispatch(WholesaleReportViewModel.Action.SetDateFrom(it)) },
                { viewModel.dispatch(WholesaleReportViewModel.Action.SetDateTo(it)) }, { viewModel.dispatch(WholesaleReportViewModel.Action.ClearFilters) })
        },
        kpis = listOf(
            ReportKpi("% mayoreo", formatDecimal(result?.wholesalePct ?: 0.0, 1) + "%"),
            ReportKpi("Ingreso mayoreo", formatCents(result?.totalWholesaleCents ?: 0L)),
            ReportKpi("Ingreso menudeo", formatCents(result?.totalRetailCents ?: 0L)),
        ),
        columns = listOf("Producto" to 2f, "Categoría" to 1f, "Menudeo" to 1f, "Mayoreo" to 1f, "% mayoreo" to 0.9f),
        isEmpty = rows.isEmpty(),
        rows = {
            items(rows) { r ->
                TableRow {
                    // A product without a category shows a dash.
                    TableCell(r.productName, 2f); TableCell(r.categoryName ?: "—", 1f)
                    TableCell(formatCents(r.retailCents), 1f); TableCell(formatCents(r.wholesaleCents), 1f)
                    // This is the per-product wholesale share, separate from the overall share
                    // shown in the first KPI.
                    TableCell(formatDecimal(r.wholesalePct, 1) + "%", 0.9f)
                }
            }
        },
        cards = { ProductListItemContent(rows, it) },
    )
}

/** Active, new and best customers over the last days. */
@Composable
fun CustomerReportScreen(
    enabled: Boolean,
    viewModel: CustomerReportViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // Lock rule as above.
    if (!enabled) return ProLockedContent("Clientes", "Clientes activos, nuevos y quiénes te compran más.")
    val state by viewModel.state.collectAsState()
    val result = state.result
    val rows = result?.rows.orEmpty()
    // This screen keeps its own detail holder instead of using the frame's, because it passes no
    // cards. Its table rows open details even on wide windows.
    var detail by remember { androidx.compose.runtime.mutableStateOf<Pair<String, List<ReportDetailRow>>?>(null) }
    // With a single column, each table row is a whole customer item rather than a set of cells.
    ReportFrame(
        "Clientes", state.error, state.message,
        { viewModel.dispatch(if (it) CustomerReportViewModel.ReportAction.DismissError else CustomerReportViewModel.ReportAction.DismissMessage) },
        viewModel.effects, { (it as? CustomerReportViewModel.ReportEffect.Export)?.let { e -> ExportJob(e.format, e.doc, e.fileName) } },
        { viewModel.dispatch(CustomerReportViewModel.ReportAction.Start) }, fileDialogs, exporter,
        { viewModel.dispatch(CustomerReportViewModel.ReportAction.Export(it)) },
        filters = {
            PeriodSelector(viewModel.dayOptions.map { "$it días" }, viewModel.dayOptions.indexOf(state.days).coerceAtLeast(0)) {
                // The tapped index maps back to the dayOptions value, just like the day picker on
                // the reorder screen.
                viewModel.dispatch(CustomerReportViewModel.ReportAction.SetDays(viewModel.dayOptions[it]))
            }
        },
        kpis = listOf(
            ReportKpi("Activos", (result?.activeCount ?: 0).toString()),
            ReportKpi("Nuevos", (result?.newCount ?: 0).toString()),
            ReportKpi("Ticket prom.", formatCents(result?.avgTicketCents ?: 0L)),
            ReportKpi("Mejor cliente", result?.topCustomerName ?: "—"),
        ),
        columns = listOf("Cliente" to 3f),
        isEmpty = rows.isEmpty(),
        rows = { items(rows) { r -> CustomerItem(r) { detail = it } } },
    )
    // This sheet works the same way as the frame's: it is shown while detail is set, and
    // dismissing clears it.
    detail?.let { (title, lines) -> ReportDetailSheet(title, lines) { detail = null } }
}

/** Purchases summary, purchases vs sales, turnover and shortages. */
@Composable
fun PurchaseReportsScreen(
    enabled: Boolean,
    viewModel: PurchasesViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // Lock rule as above.
    if (!enabled) return ProLockedContent("Reportes de compras", "Compras vs ventas, rotación y faltantes.")
    val state by viewModel.state.collectAsState()
    val k = state.kpis
    // Columns and the row count are chosen together from one kind. This keeps the header and the
    // empty check matched to the list the rows lambda shows. The when covers all four kinds, so
    // adding a kind requires a new branch here, in rows, and possibly in cards.
    val (columns, count) = when (state.kind) {
        PurchasesKind.SUMMARY -> listOf("Producto" to 2f, "Proveedor" to 1f, "Cantidad" to 1f, "Costo total" to 1f, "Última compra" to 1f) to state.summaryRows.size
        PurchasesKind.VS_SALES -> listOf("Producto" to 2f, "Comprado" to 1f, "Vendido" to 1f, "Stock" to 1f, "Status" to 1f) to state.vsSalesRows.size
        PurchasesKind.TURNOVER -> listOf("Producto" to 2f, "Stock prom." to 1f, "Vendidas" to 1f, "Rotación" to 1f) to state.turnoverRows.size
        PurchasesKind.SHORTAGES -> listOf("Producto" to 2f, "Stock" to 1f, "Días para agotarse" to 1f, "Sugerido" to 1f, "Proveedor" to 1f) to state.shortageRows.size
    }
    // The start intent runs once. Switching kinds goes through the SelectKind action rendered in
    // the extra slot below.
    ReportFrame(
        "Reportes de compras", state.error, state.message, { viewModel.onAction(if (it) PA.DismissError else PA.DismissMessage) },
        viewModel.effects, { (it as? PurchasesEvent.Export)?.let { e -> ExportJob(e.format, e.doc, e.fileName) } },
        { viewModel.onAction(PA.Start) }, fileDialogs, exporter, { viewModel.onAction(PA.Export(it)) },
        filters = {
            DateFilters(state.dateFrom, state.dateTo, { viewModel.onAction(PA.SetDateFrom(it)) }, { viewModel.onAction(PA.SetDateTo(it)) }, { viewModel.onAction(PA.ClearFilters) })
            FilterDropdown("Proveedor", state.suppliers, state.supplierId, "Todos") { viewModel.onAction(PA.SetSupplier(it)) }
            FilterDropdown("Categoría", state.categories, state.categoryId, "Todas") { viewModel.onAction(PA.SetCategory(it)) }
        },
        kpis = listOf(
            ReportKpi("Total comprado", formatCents(k?.totalCostCents ?: 0L)), ReportKpi("Unidades", formatCompact(k?.totalUnits ?: 0.0)),
            ReportKpi("Rotación prom.", formatDecimal(k?.avgTurnoverRate ?: 0.0, 1)), ReportKpi("Faltantes", (k?.shortageCount ?: 0).toString(), accent = (k?.shortageCount ?: 0) > 0),
        ),
        columns = columns, isEmpty = count == 0,
        rows = {
            when (state.kind) {
                // This is the summary table. A missing supplier or last purchase date shows a
                // dash.
                PurchasesKind.SUMMARY -> items(state.summaryRows) { r -> TableRow { TableCell(r.productName, 2f); TableCell(r.supplierName ?: "—", 1f)
                    TableCell(formatCompact(r.totalQuantityPurchased), 1f); TableCell(formatCents(r.totalCostCents), 1f); TableCell(r.lastPurchaseDate ?: "—", 1f) } }
                // Status is shown as the text the row carries.
                PurchasesKind.VS_SALES -> items(state.vsSalesRows) { r -> TableRow { TableCell(r.productName, 2f); TableCell(formatCompact(r.purchasedQuantity), 1f)
                    TableCell(formatCompact(r.soldQuantity), 1f); TableCell(formatCompact(r.currentStock), 1f); TableCell(r.status, 1f) } }
                // The turnover rate is shown to one decimal.
                PurchasesKind.TURNOVER -> items(state.turnoverRows) { r -> TableRow { TableCell(r.productName, 2f); TableCell(formatCompact(r.avgStock), 1f)
                    TableCell(formatCompact(r.unitsSold), 1f); TableCell(formatDecimal(r.turnoverRate, 1), 1f) } }
                // A null days-until-stockout shows a dash instead of a number.
                PurchasesKind.SHORTAGES -> items(state.shortageRows) { r -> TableRow { TableCell(r.productName, 2f); TableCell(formatCompact(r.currentStock), 1f)
                    TableCell(r.daysUntilStockout?.let(::formatCompact) ?: "—", 1f); TableCell(formatCompact(r.suggestedOrderQuantity), 1f); TableCell(r.supplierName ?: "—", 1f) } }
            }
        },
        cards = if (state.kind == PurchasesKind.SHORTAGES) null else { d ->
            when (state.kind) {
                // Cards are null for SHORTAGES, so shortages always use the table. The else branch
                // below can therefore only be reached by TURNOVER.
                PurchasesKind.SUMMARY -> items(state.summaryRows.size) { PurchaseSummaryRowContent(state.summaryRows, d)(this, it) }
                PurchasesKind.VS_SALES -> items(state.vsSalesRows.size) { PurchaseVsSalesRowContent(state.vsSalesRows, d)(this, it) }
                else -> items(state.turnoverRows.size) { InventoryTurnoverRowContent(state.turnoverRows, d)(this, it) }
            }
        },
        extra = { PeriodSelector(PurchasesKind.entries.map { it.label }, state.kind.ordinal) { viewModel.onAction(PA.SelectKind(PurchasesKind.entries[it])) } },
    )
}

/** Sales, returns, waste and voided tickets of a range, newest first. */
@Composable
fun OperationsReportScreen(
    enabled: Boolean,
    viewModel: HistoryExportPresenter = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // Lock rule as above.
    if (!enabled) return ProLockedContent("Histórico de operaciones", "Ventas, devoluciones, mermas y anulaciones en un solo lugar.")
    val state by viewModel.state.collectAsState()
    // This KPI summary is read without a null check, unlike the nullable results on the other
    // screens.
    val d = state.detail
    // The start callback dispatches Load. Exports arrive as a Document request that the safe cast
    // turns into a job.
    ReportFrame(
        "Histórico de operaciones", state.error, state.message, { viewModel.dispatch(if (it) HA.DismissError else HA.DismissMessage) },
        viewModel.events, { (it as? HistoryExportPresenter.ExportRequest.Document)?.let { e -> ExportJob(e.format, e.document, e.fileName) } },
        { viewModel.dispatch(HA.Load) }, fileDialogs, exporter, { viewModel.dispatch(HA.Export(it)) },
        filters = {
            PosTextField(state.startDate, { viewModel.dispatch(HA.SetStartDate(it)) }, Modifier.width(130.dp), "Desde")
            PosTextField(state.endDate, { viewModel.dispatch(HA.SetEndDate(it)) }, Modifier.width(130.dp), "Hasta")
        },
        kpis = listOf(
            ReportKpi("Ventas netas", formatCents(d.netSalesCents)), ReportKpi("Devoluciones", "${d.returnsCount} · ${formatCents(d.refundsCents)}"),
            ReportKpi("Mermas", d.wasteCount.toString()), ReportKpi("Anuladas", d.voidedCount.toString()),
        ),
        columns = listOf("Fecha" to 1.2f, "Tipo" to 1f, "Folio" to 1f, "Usuario" to 1f, "Monto" to 1f, "Detalle" to 2f),
        isEmpty = state.rows.isEmpty(),
        rows = {
            items(state.rows) { r ->
                TableRow {
                    // Keeps the first 16 characters and swaps T for a space. For example, text
                    // shaped YYYY-MM-DDTHH:MM:SS becomes YYYY-MM-DD HH:MM. Shorter text is kept
                    // whole.
                    TableCell(r.dateTime.take(16).replace('T', ' '), 1.2f); TableCell(r.kind.label, 1f); TableCell(r.folio, 1f)
                    // The amount column shows cents when present, otherwise the row's quantity
                    // text, and a dash when both are null.
                    TableCell(r.actor ?: "—", 1f); TableCell(r.amountCents?.let(::formatCents) ?: (r.quantity ?: "—"), 1f); TableCell(r.detail, 2f)
                }
            }
        },
        extra = {
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                // One checkbox per row kind, checked when that kind is in state.kinds. Each tap
                // toggles only that kind.
                OperationsRowKind.entries.forEach { kind ->
                    Checkbox(kind in state.kinds, { viewModel.dispatch(HA.ToggleKind(kind)) }); Text(kind.label, Modifier.padding(top = 12.dp, end = 8.dp))
                }
            }
        },
    )
}

/** Who adjusted what stock, when and why. */
@Composable
fun AdjustmentReportScreen(
    enabled: Boolean,
    viewModel: InventoryAdjustmentViewModel = koinInject(),
    fileDialogs: FileDialogs = koinInject(),
    exporter: ReportExporter = koinInject(),
) {
    // Lock rule as above.
    if (!enabled) return ProLockedContent("Ajustes de inventario", "Quién ajustó qué, cuándo y por qué.")
    // A composition-bound scope serves three purposes: it hosts the state and effect observation,
    // the loads after filter changes, and exports. All of them are cancelled when the screen
    // leaves composition.
    val scope = rememberCoroutineScope()
    // observeState is wrapped in remember, so it is called once per composition rather than on
    // every recomposition.
    val state by remember { viewModel.observeState(scope) }.collectAsState()
    // The view model's setters only store the filter; each change reloads here.
    fun change(update: () -> Unit) { update(); scope.launch { viewModel.load() } }
    // These are the adjustment totals behind the KPI cards below.
    val v = state.inventoryValue
    // The onShown callback ignores its flag and always calls dismissMessages. The start callback
    // and export each launch a suspend call on the screen's scope.
    ReportFrame(
        "Ajustes de inventario", state.error, state.message, { viewModel.dismissMessages() },
        remember { viewModel.observeEffects(scope) }, { (it as? com.brarolia.pos.abc.AdjustmentsEffect.ExportReady)?.let { e -> ExportJob(e.format, e.document, e.suggestedFileName) } },
        { scope.launch { viewModel.load() } }, fileDialogs, exporter, { scope.launch { viewModel.export(it) } },
        filters = {
            DateFilters(state.periodStart, state.periodEnd, { change { viewModel.updatePeriodStart(it) } }, { change { viewModel.updatePeriodEnd(it) } },
                { change { viewModel.clearFilters() } })
            PosTextField(state.productNameFilter, { change { viewModel.updateProductNameFilter(it) } }, Modifier.width(160.dp), "Producto")
            FilterDropdown("Usuario", state.categories, state.folio, "Todos") { change { viewModel.updateUser(it) } }
            FilterDropdown("Dirección", listOf(FilterOption("IN", "Entradas"), FilterOption("OUT", "Salidas")), state.sku, "Ambas") { change { viewModel.updateDirection(it) } }
            Checkbox(state.includeDetails, { change { viewModel.updateIncludeDetails(it) } }); Text("Entradas manuales", Modifier.padding(top = 12.dp))
        },
        kpis = listOf(
            ReportKpi("Ajustes", v.adjustmentCount.toString()), ReportKpi("Entradas / salidas", "${formatCompact(v.unitsIn)} / ${formatCompact(v.unitsOut)}"),
            ReportKpi("Productos", v.productsAffected.toString()), ReportKpi("Pérdida (costo)", v.outCostCents?.let(::formatCents) ?: "—"),
        ),
        columns = listOf("Fecha" to 1.2f, "Producto" to 2f, "Dirección" to 0.8f, "Cantidad" to 1f, "Usuario" to 1f, "Motivo" to 1.5f, "Costo" to 1f),
        isEmpty = state.rows.isEmpty(),
        rows = {
            items(state.rows) { r ->
                TableRow {
                    // Only the exact text IN shows as Entrada. Any other direction value,
                    // including a different case, shows as Salida.
                    TableCell(r.dateTime.take(16).replace('T', ' '), 1.2f); TableCell(r.productName, 2f); TableCell(if (r.direction == "IN") "Entrada" else "Salida", 0.8f)
                    TableCell("${formatCompact(r.quantity)} ${r.unit}", 1f); TableCell(r.userName ?: "—", 1f); TableCell(r.reason ?: "—", 1.5f)
                    // A cost that is null shows a dash, and so does the loss KPI when its cost is
                    // null.
                    TableCell(r.costCents?.let(::formatCents) ?: "—", 1f)
                }
            }
        },
    )
}
