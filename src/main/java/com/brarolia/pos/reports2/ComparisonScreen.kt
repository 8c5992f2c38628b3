/*
 * Renders a report that compares two periods of sales, with totals, a top-ten bar chart and a row
 * for each concept. ComparisonScreen checks `enabled`, collects the presenter's UiState,
 * dispatches Load once, and passes export events to ExportCollector. It also shows error and info
 * messages in a snackbar. renderResponsiveContent picks a wide table layout or a compact list
 * layout from the window size class. Both layouts read totals and rows from `state.result` and
 * send every user change back through `presenter.dispatch`. Only the compact layout keeps local UI
 * state, for the custom-range dialog and the detail sheet.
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
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.TableCellFrame as PosCard
import com.brarolia.pos.core.ui.components.Dialog as PosDialog
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.ui.components.EnaroSegmentOption as SegmentOption
import com.brarolia.pos.core.ui.components.SegmentedControl
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.reports.PeriodMetrics
import com.brarolia.pos.abc.ComparisonReportPresenter
import kotlin.math.abs
import org.koin.compose.koinInject
import androidx.compose.foundation.clickable
import androidx.compose.material3.ListItem
import androidx.compose.material3.CircularProgressIndicator
import com.brarolia.pos.reports.ComparisonRow
import com.brarolia.pos.ui.chart.ChartView as ChartCard
import com.brarolia.pos.feature.reports.components.ProLockedContent as FeatureUnavailable
import com.brarolia.pos.feature.reports.components.PeriodSelector as ChipSelector
import com.brarolia.pos.feature.reports.components.ExportFormatSelector as ExportMenu
import com.brarolia.pos.feature.reports.components.ReportTable
import com.brarolia.pos.feature.reports.components.TableRow as ReportTableRow
import com.brarolia.pos.feature.reports.components.TableCell
import com.brarolia.pos.feature.reports.components.MetricCard as KpiCard
import com.brarolia.pos.feature.reports.components.EmptyState as ReportEmpty
import com.brarolia.pos.reports2.ReportLayout as ReportListLayout
import com.brarolia.pos.reports2.FormatSelector as ExportActions
import com.brarolia.pos.reports2.FilterBar as FiltersButton
import com.brarolia.pos.reports2.ItemsList as KpiGrid
import com.brarolia.pos.reports2.ReportDetailRow as DetailLine
import com.brarolia.pos.reports2.ReportDetailSheet as DetailSheet
import androidx.compose.ui.Alignment

/**
 * Entry point of the screen; the presenter, file dialogs and exporter are injected through Koin
 * unless the caller passes them in.
 */
@Composable
fun ComparisonScreen(
  enabled: Boolean,
  presenter: ComparisonReportPresenter = koinInject(),
  files: FileDialogs = koinInject(),
  exporter: ReportExporter = koinInject()
) {
  // When disabled, the screen shows the locked placeholder and returns before any state is
  // collected or effect launched, so Load is never dispatched and no export events are collected.
  if (!enabled) {
    FeatureUnavailable(
      "Comparativo de periodos",
      "Compara este mes contra el anterior (o el rango que quieras) y ve qu\u00e9 creci\u00f3 y qu\u00e9 cay\u00f3."
    )
    return
  }
  // collectAsState recomposes the screen each time the presenter emits a new UiState; every value
  // below is read from this snapshot.
  val state by presenter.state.collectAsState()
  val snackbar = remember { SnackbarHostState() }

  // A LaunchedEffect keyed on Unit runs once each time the screen enters composition, so leaving
  // and coming back dispatches Load again.
  LaunchedEffect(Unit) { presenter.dispatch(ComparisonReportPresenter.Action.Load) }
  LaunchedEffect(Unit) {
    // The effect's own coroutine scope is handed to ExportCollector, together with the file
    // dialogs, snackbar and exporter, and lives only as long as this composition.
    val scope = this
    // The mapping lambda turns only ExportRequest.Document into an ExportJob carrying its format,
    // document and file name; any other request subtype maps to null.
    presenter.events.collect(ExportCollector(scope, files, snackbar, exporter) { e: ComparisonReportPresenter.ExportRequest ->
      (e as? ComparisonReportPresenter.ExportRequest.Document)?.let { ExportJob(it.format, it.document, it.fileName) }
    })
  }
  // Show pending error first, then the info message, acknowledging each once shown.
  LaunchedEffect(state.errorMessage, state.infoMessage) {
    // showSnackbar suspends until the snackbar is dismissed or times out, so ErrorShown is sent
    // only after it has left. A change to either key cancels this run and starts again with the
    // new values.
    state.errorMessage?.let {
      snackbar.showSnackbar(it, duration = SnackbarDuration.Short)
      presenter.dispatch(ComparisonReportPresenter.Action.ErrorShown)
    }
    state.infoMessage?.let {
      snackbar.showSnackbar(it, duration = SnackbarDuration.Short)
      presenter.dispatch(ComparisonReportPresenter.Action.MessageShown)
    }
  }

  // The Scaffold padding is applied after fillMaxSize, so the content stays clear of the areas the
  // Scaffold reserves.
  Scaffold(snackbarHost = { SnackbarHost(snackbar) }) { padding ->
    renderResponsiveContent(state, presenter, exporter.isEnabled, Modifier.fillMaxSize().padding(padding))
  }
}

@Composable
private fun renderResponsiveContent(
  state: ComparisonReportPresenter.UiState,
  presenter: ComparisonReportPresenter,
  canExport: Boolean,
  modifier: Modifier = Modifier
) {
  // Both branches receive the same state, presenter and export flag; only the arrangement and the
  // custom-range handling differ.
  if (LocalWindowSizeClass.current.isCompact) {
    renderCompactContent(state, presenter, canExport, modifier)
  } else {
    renderWideContent(state, presenter, canExport, modifier)
  }
}

/**
 * The wide layout has a title, totals cards, a row of selectors with the export menu, inline date
 * fields for both periods, the chart, and a table that fills the rest of the height.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun renderWideContent(
  state: ComparisonReportPresenter.UiState,
  presenter: ComparisonReportPresenter,
  canExport: Boolean,
  modifier: Modifier = Modifier
) {
  Box(modifier) {
    Column(Modifier.fillMaxSize().padding(20.dp)) {
      Text("Comparativo de periodos", color = PosPalette.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(12.dp))
      // While `result` is null, both totals are null and renderPeriodTotals shows zeros.
      renderPeriodTotals(state.result?.totalsA, state.result?.totalsB)
      Spacer(Modifier.height(12.dp))
      FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
      ) {
        // The selected chip index is the period's ordinal, and a tapped index is mapped back
        // through `Period.entries`, so the chip order depends on the enum's declaration order.
        ChipSelector(ComparisonReportPresenter.Period.entries.map { it.label }, state.period.ordinal) { index ->
          presenter.dispatch(
            ComparisonReportPresenter.Action.SelectPeriod(ComparisonReportPresenter.Period.entries[index])
          )
        }
        // Index 0 means grouping by category and index 1 by product; this becomes
        // `SetByProduct(index == 1)`.
        ChipSelector(listOf("Categor\u00eda", "Producto"), if (state.byProduct) 1 else 0) { index ->
          presenter.dispatch(ComparisonReportPresenter.Action.SetByProduct(index == 1))
        }
        // The weighted spacer pushes the export menu to the end of the line whenever it fits on
        // the same line as the chips.
        Spacer(Modifier.weight(1f))
        ExportMenu(ExportFormat.PDF, canExport) { format ->
          presenter.dispatch(ComparisonReportPresenter.Action.Export(format))
        }
      }
      Spacer(Modifier.height(10.dp))
      FlowRow(
        Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
      ) {
        Text("A:", color = PosPalette.muted, fontSize = 12.sp)
        // These fields are controlled: each keystroke is dispatched as an action, and the field
        // shows only what comes back in state, so typed text appears only after the presenter
        // updates the matching period field.
        PosTextField(
          state.periodAStart,
          { presenter.dispatch(ComparisonReportPresenter.Action.SetPeriodAStart(it)) },
          Modifier.width(125.dp),
          "Desde"
        )
        PosTextField(
          state.periodAEnd,
          { presenter.dispatch(ComparisonReportPresenter.Action.SetPeriodAEnd(it)) },
          Modifier.width(125.dp),
          "Hasta"
        )
        Text("B:", color = PosPalette.muted, fontSize = 12.sp)
        PosTextField(
          state.periodBStart,
          { presenter.dispatch(ComparisonReportPresenter.Action.SetPeriodBStart(it)) },
          Modifier.width(125.dp),
          "Desde"
        )
        PosTextField(
          state.periodBEnd,
          { presenter.dispatch(ComparisonReportPresenter.Action.SetPeriodBEnd(it)) },
          Modifier.width(125.dp),
          "Hasta"
        )
      }
      Spacer(Modifier.height(12.dp))
      // A null result gives an empty list, which hides the chart and tells the table it is empty.
      val rows = state.result?.rows ?: emptyList()
      // Chart shows the ten concepts with the highest period B revenue.
      val topRows = rows.sortedByDescending { it.valueBCents }.take(10)
      // The chart card is left out entirely when there are no rows, rather than drawn empty.
      if (topRows.isNotEmpty()) {
        ChartCard(
          Chart.Bars(
            "Ingreso periodo B",
            topRows.map { it.concept },
            topRows.map { it.valueBCents.toDouble() },
            true,
            true
          ),
          Modifier.fillMaxWidth().height(180.dp)
        )
        Spacer(Modifier.height(8.dp))
      }
      // Each header is paired with a width weight; the weights 2, 1, 1, 1 and 0.9 must match the
      // TableCell weights used for each row below, or columns will not line up.
      val columns = listOf(
        "Concepto" to 2f,
        "Periodo A" to 1f,
        "Periodo B" to 1f,
        "\u0394 $" to 1f,
        "\u0394 %" to 0.9f
      )
      // weight(1f) gives the table the height left over in the Column, so long lists scroll inside
      // it instead of pushing the layout off screen.
      Box(Modifier.weight(1f).fillMaxWidth()) {
        ReportTable(columns, rows.isEmpty()) {
          items(rows.size) { index ->
            val row = rows[index]
            // Only the sign of `differenceCents` picks the colour: an increase of 1 cent is
            // success, a drop is danger, and zero is muted. Both delta cells use it.
            val color = when {
              row.differenceCents > 0L -> ReportColors.success
              row.differenceCents < 0L -> ReportColors.danger
              else -> PosPalette.muted
            }
            ReportTableRow {
              TableCell(row.concept, 2f)
              TableCell(MoneyFormatter.formatCents(row.valueACents), 1f)
              TableCell(MoneyFormatter.formatCents(row.valueBCents), 1f)
              TableCell(MoneyFormatter.formatCents(row.differenceCents), 1f, color)
              // `changePercent` is shown to one decimal with a percent sign; the sign shown is
              // whatever formatDecimal produces.
              TableCell(MoneyFormatter.formatDecimal(row.changePercent, 1) + "%", 0.9f, color)
            }
          }
        }
      }
    }
  }
}

/**
 * Shows three cards (revenue, sale count and average ticket). Each card shows the period B value
 * followed by the direction and size of the change from period A; missing totals count as 0.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun renderPeriodTotals(totalsA: PeriodMetrics?, totalsB: PeriodMetrics?) {
  FlowRow(
    Modifier.fillMaxWidth(),
    horizontalArrangement = Arrangement.spacedBy(12.dp),
    verticalArrangement = Arrangement.spacedBy(12.dp)
  ) {
    KpiCard(
      "Ventas",
      formatDeltaText(
        MoneyFormatter.formatCents(totalsB?.revenueCents ?: 0L),
        (totalsA?.revenueCents ?: 0L).toDouble(),
        (totalsB?.revenueCents ?: 0L).toDouble()
      ),
      Modifier.weight(1f)
    )
    KpiCard(
      "# ventas",
      formatDeltaText(
        (totalsB?.salesCount ?: 0L).toString(),
        (totalsA?.salesCount ?: 0L).toDouble(),
        (totalsB?.salesCount ?: 0L).toDouble()
      ),
      Modifier.weight(1f)
    )
    KpiCard(
      "Ticket promedio",
      formatDeltaText(
        MoneyFormatter.formatCents(totalsB?.averageRevenueCents ?: 0L),
        (totalsA?.averageRevenueCents ?: 0L).toDouble(),
        (totalsB?.averageRevenueCents ?: 0L).toDouble()
      ),
      Modifier.weight(1f)
    )
  }
}

/**
 * The arrow gives the direction and the percentage is the size of the change, with the sign
 * dropped by `abs`. For a=200 and b=150: (150−200)/200×100 = −25, shown as ▼ with 25 to one
 * decimal. If a is 0 or negative, the change is 100 when b is positive and 0 otherwise. For
 * example, a=0 and b=0 gives "=" with 0.
 */
private fun formatDeltaText(label: String, a: Double, b: Double): String {
  val arrow = when {
    b > a -> "\u25b2"
    b < a -> "\u25bc"
    else -> "="
  }
  val pct = if (a > 0.0) (b - a) / a * 100.0 else if (b > 0.0) 100.0 else 0.0
  return "$label  $arrow ${MoneyFormatter.formatDecimal(abs(pct), 1)}%"
}

/**
 * Uses the same arrow and percentage rule as formatDeltaText, but returns a ReportKpi with the
 * value and delta in separate fields. `deltaPositive` is true when b ≥ a, so an unchanged value
 * counts as positive.
 */
private fun buildDeltaRow(label: String, detail: String, a: Double, b: Double): ReportKpi {
  val arrow = when {
    b > a -> "\u25b2"
    b < a -> "\u25bc"
    else -> "="
  }
  val pct = if (a > 0.0) (b - a) / a * 100.0 else if (b > 0.0) 100.0 else 0.0
  return ReportKpi(
    label = label,
    value = detail,
    delta = "$arrow ${MoneyFormatter.formatDecimal(abs(pct), 1)}%",
    deltaPositive = b >= a
  )
}

/**
 * The compact layout is a single scrolling list. The custom date range moves into a dialog, and
 * tapping a row opens a detail sheet. Both flags are remembered locally and reset when the screen
 * leaves composition.
 */
@Composable
private fun renderCompactContent(
  state: ComparisonReportPresenter.UiState,
  presenter: ComparisonReportPresenter,
  canExport: Boolean,
  modifier: Modifier = Modifier
) {
  var showCustomRange by remember { mutableStateOf(false) }
  var detail by remember { mutableStateOf<Pair<String, List<DetailLine>>?>(null) }
  val periodA = state.result?.totalsA
  val periodB = state.result?.totalsB
  val rows = state.result?.rows ?: emptyList()
  // Uses the same top-ten-by-period-B selection as the wide layout, so both chart variants show
  // the same concepts.
  val topRows = rows.sortedByDescending { it.valueBCents }.take(10)
  // The export actions get `!state.isLoading` as their fourth argument, so it is false while
  // loading. The filter button only sets `showCustomRange`, which opens the dialog below.
  ReportListLayout(
    title = "Comparativo de periodos",
    modifier = modifier,
    actions = {
      ExportActions(
        ExportFormat.PDF,
        canExport,
        { format -> presenter.dispatch(ComparisonReportPresenter.Action.Export(format)) },
        !state.isLoading
      )
    },
    header = {
      SegmentedControl(
        ComparisonReportPresenter.Period.entries.map { SegmentOption(it, it.label) },
        state.period,
        { presenter.dispatch(ComparisonReportPresenter.Action.SelectPeriod(it)) }
      )
      SegmentedControl(
        listOf(SegmentOption(false, "Categor\u00eda"), SegmentOption(true, "Producto")),
        state.byProduct,
        { presenter.dispatch(ComparisonReportPresenter.Action.SetByProduct(it)) }
      )
      FiltersButton(0, { showCustomRange = true }, emptyList())
    }
  ) {
    // The KPI grid is always the first list item, even before any result arrives, with zeros in
    // place of missing totals.
    item {
      KpiGrid(
        listOf(
          buildDeltaRow(
            "Ventas",
            MoneyFormatter.formatCents(periodB?.revenueCents ?: 0L),
            (periodA?.revenueCents ?: 0L).toDouble(),
            (periodB?.revenueCents ?: 0L).toDouble()
          ),
          buildDeltaRow(
            "# ventas",
            (periodB?.salesCount ?: 0L).toString(),
            (periodA?.salesCount ?: 0L).toDouble(),
            (periodB?.salesCount ?: 0L).toDouble()
          ),
          buildDeltaRow(
            "Ticket prom.",
            MoneyFormatter.formatCents(periodB?.averageRevenueCents ?: 0L),
            (periodA?.averageRevenueCents ?: 0L).toDouble(),
            (periodB?.averageRevenueCents ?: 0L).toDouble()
          )
        )
      )
    }
    // The chart item is added only when there are rows, matching the wide layout.
    if (topRows.isNotEmpty()) {
      item {
        PosCard {
          ChartCard(
            Chart.Bars(
              "Ingreso periodo B",
              topRows.map { it.concept },
              topRows.map { it.valueBCents.toDouble() },
              true,
              true
            )
          )
        }
      }
    }
    // The spinner shows only while loading with nothing to show; during a reload the old rows stay
    // visible. The empty state appears only once loading has finished with no rows.
    if (state.isLoading && rows.isEmpty()) {
      item { Box(Modifier.fillMaxWidth().padding(24.dp), contentAlignment = Alignment.Center) { CircularProgressIndicator() } }
    } else if (rows.isEmpty()) {
      item { ReportEmpty() }
    } else {
      // Tapping a row stores its title and detail lines in `detail`, which causes the detail sheet
      // below to be shown.
      items(rows) { row ->
        ComparisonRowItem(row) { detail = it }
      }
    }
  }
  // The dialog is composed after the list only while `showCustomRange` is true; dismissing it
  // resets the flag.
  if (showCustomRange) {
    renderCustomRangeDialog(state, presenter) { showCustomRange = false }
  }
  // The sheet shows the stored title and lines, and closing it sets `detail` back to null.
  detail?.let { (title, lines) ->
    DetailSheet(title, lines) { detail = null }
  }
}

/**
 * Every field dispatches its change as the user types, so the dates are already sent to the
 * presenter before "Aplicar" is pressed. That button only closes the dialog and dispatches
 * nothing.
 */
@Composable
private fun renderCustomRangeDialog(
  state: ComparisonReportPresenter.UiState,
  presenter: ComparisonReportPresenter,
  onDismiss: () -> Unit
) {
  PosDialog(
    onDismiss = onDismiss,
    title = "Rango personalizado",
    widthFraction = 0.6f,
    footer = {
      PosButton(
        text = "Aplicar",
        onClick = onDismiss,
        modifier = Modifier.fillMaxWidth(),
        style = ButtonStyle.Primary
      )
    }
  ) {
    // The content column takes the dialog's remaining height and scrolls, so the fields stay
    // reachable on short screens.
    Column(
      Modifier
        .fillMaxWidth()
        .weight(1f)
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 20.dp),
      verticalArrangement = Arrangement.spacedBy(10.dp)
    ) {
      Text("Periodo A", color = PosPalette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PosTextField(
          state.periodAStart,
          { presenter.dispatch(ComparisonReportPresenter.Action.SetPeriodAStart(it)) },
          Modifier.weight(1f),
          "Desde"
        )
        PosTextField(
          state.periodAEnd,
          { presenter.dispatch(ComparisonReportPresenter.Action.SetPeriodAEnd(it)) },
          Modifier.weight(1f),
          "Hasta"
        )
      }
      Text("Periodo B", color = PosPalette.text, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
      Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
        PosTextField(
          state.periodBStart,
          { presenter.dispatch(ComparisonReportPresenter.Action.SetPeriodBStart(it)) },
          Modifier.weight(1f),
          "Desde"
        )
        PosTextField(
          state.periodBEnd,
          { presenter.dispatch(ComparisonReportPresenter.Action.SetPeriodBEnd(it)) },
          Modifier.weight(1f),
          "Hasta"
        )
      }
    }
  }
}

/**
 * The detail lines are built only when the row is tapped, using the same money and one-decimal
 * percent formatting as the wide table's cells.
 */
@Composable
private fun ComparisonRowItem(row: ComparisonRow, onOpen: (Pair<String, List<DetailLine>>) -> Unit) {
  ListItem(
    headlineContent = { Text(row.concept) },
    supportingContent = { Text(MoneyFormatter.formatCents(row.valueBCents) + "  (" + MoneyFormatter.formatDecimal(row.changePercent, 1) + "%)") },
    modifier = Modifier.clickable {
      onOpen(row.concept to listOf(
        DetailLine("Periodo A", MoneyFormatter.formatCents(row.valueACents)),
        DetailLine("Periodo B", MoneyFormatter.formatCents(row.valueBCents)),
        DetailLine("\u0394 $", MoneyFormatter.formatCents(row.differenceCents)),
        DetailLine("\u0394 %", MoneyFormatter.formatDecimal(row.changePercent, 1) + "%"),
      ))
    },
  )
}
