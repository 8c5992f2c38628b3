/*
 * Drives an operations history screen. It loads a summary and a list of operations, such as sales,
 * returns, waste and voided tickets, for a typed date range and a set of selected kinds, and
 * exports them as a report. HistoryExportState starts at the first of the current month through
 * today, with every kind selected. dispatch updates the state and reloads through load, which caps
 * the on-screen list at 500 rows. Export instead refetches up to 100000 rows in exportHistory and
 * sends the built ReportDocument as a one-off ExportRequest on events.
 */
package com.brarolia.pos.abc

import androidx.lifecycle.ViewModel
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.reports.OperationsRowKind
import androidx.lifecycle.viewModelScope
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.core.report.ReportMetaProvider
import com.brarolia.pos.reports.OperationRow
import com.brarolia.pos.reports.OperationsReportSource
import com.brarolia.pos.reports.OperationsSummary
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** Operations history: clean sales, sales with returns, returns, waste and voided tickets in a range. */
data class HistoryExportState(
    val startDate: String = DateRanges.today().let { kotlinx.datetime.LocalDate(it.year, it.monthNumber, 1).toString() },
    val endDate: String = DateRanges.today().toString(),
    val kinds: Set<OperationsRowKind> = OperationsRowKind.all(),
    val detail: OperationsSummary = OperationsSummary.EMPTY,
    val rows: List<OperationRow> = emptyList(),
    val isLoading: Boolean = false,
    val error: String? = null,
    val message: String? = null,
)

class HistoryExportPresenter(
    private val reportSource: OperationsReportSource,
    private val metaProvider: ReportMetaProvider,
) : ViewModel() {
    sealed interface ExportRequest {
        data class Document(val format: ExportFormat, val document: ReportDocument, val fileName: String) : ExportRequest
    }

    sealed interface Action {
        data object Load : Action
        data class SetStartDate(val value: String) : Action
        data class SetEndDate(val value: String) : Action
        data class ToggleKind(val kind: OperationsRowKind) : Action
        data class Export(val format: ExportFormat) : Action
        data object DismissError : Action
        data object DismissMessage : Action
    }

    val state = MutableStateFlow(HistoryExportState())
    // trySend in exportHistory never suspends on this buffered channel, and each request reaches
    // one collector of events once.
    private val effects = Channel<ExportRequest>(Channel.BUFFERED)
    val events = effects.receiveAsFlow()

    fun dispatch(action: Action) {
        val s = state.value
        when (action) {
            // The date setters below store the typed string and reload at once. load itself
            // ignores them while either date is not valid.
            Action.Load -> load()
            is Action.SetStartDate -> { state.value = s.copy(startDate = action.value); load() }
            is Action.SetEndDate -> { state.value = s.copy(endDate = action.value); load() }
            // The last selected kind cannot be turned off.
            is Action.ToggleKind -> if (action.kind !in s.kinds || s.kinds.size > 1) {
                // Adding a kind is always allowed, but removing one is allowed only while more
                // than one is selected, so with kinds holding only X, toggling X changes nothing.
                // The new set is the old one minus or plus the kind, followed by a reload.
                state.value = s.copy(kinds = if (action.kind in s.kinds) s.kinds - action.kind else s.kinds + action.kind); load()
            }
            // Dismissals clear the message only and do not reload.
            Action.DismissError -> state.value = s.copy(error = null)
            Action.DismissMessage -> state.value = s.copy(message = null)
            is Action.Export -> if (DateRanges.areValidDates(s.startDate, s.endDate)) {
                // Export is ignored without feedback when the dates are invalid. With valid dates,
                // the range is converted with toIsoRange the same way load converts it.
                val (from, to) = DateRanges.toIsoRange(s.startDate, s.endDate)
                // The snapshot s is passed so the file name, period text and kind filter match the
                // moment of the request, even if the user edits afterwards.
                viewModelScope.launch { exportHistory(s, action.format, from, to) }
            }
        }
    }

    /** The summary and the first 500 rows, newest first; half-typed dates keep the last result. */
    private fun load() {
        val s = state.value
        // Returning before isLoading is set keeps the previous rows and summary while a date is
        // half typed.
        if (!DateRanges.areValidDates(s.startDate, s.endDate)) return
        val (from, to) = DateRanges.toIsoRange(s.startDate, s.endDate)
        state.value = s.copy(isLoading = true)
        viewModelScope.launch {
            // Summary and rows are fetched one after the other inside one runCatching, so a
            // failure in either leaves detail and rows unchanged and sets only error. getSummary
            // takes only the range and not s.kinds, so the KPIs ignore the kind filter while the
            // rows follow it.
            runCatching { reportSource.getSummary(from, to) to reportSource.listRows(from, to, s.kinds, 500L, 0L) }
                .onSuccess { (detail, rows) -> state.value = state.value.copy(detail = detail, rows = rows, isLoading = false) }
                .onFailure { state.value = state.value.copy(isLoading = false, error = it.message) }
        }
    }

    // Waste shows its count alone when wasteCostCents is null, and otherwise the count, a dot and
    // the formatted cost.
    private fun kpisFor(d: OperationsSummary) = listOf(
        Kpi("Ventas netas", MoneyFormatter.formatCents(d.netSalesCents)),
        Kpi("Devoluciones", "${d.returnsCount} · ${MoneyFormatter.formatCents(d.refundsCents)}"),
        Kpi("Mermas", d.wasteCount.toString() + (d.wasteCostCents?.let { " · " + MoneyFormatter.formatCents(it) } ?: "")),
        Kpi("Anuladas", d.voidedCount.toString()),
    )

    // Eight columns in the same order as the eight cells of toReportRow, so changing one list
    // needs the same change in the other.
    private fun historyColumns() = listOf(
        ReportColumn("Fecha", ColumnType.DATE, 1.3f), ReportColumn("Tipo", ColumnType.TEXT), ReportColumn("Folio", ColumnType.TEXT),
        ReportColumn("Referencia", ColumnType.TEXT), ReportColumn("Usuario", ColumnType.TEXT), ReportColumn("Monto", ColumnType.MONEY_CENTS),
        ReportColumn("Cantidad", ColumnType.TEXT), ReportColumn("Detalle", ColumnType.TEXT, 2f),
    )

    // Null optional fields become a dash text cell. A missing amount becomes text instead of a
    // money cell, so the amount column can mix cell types.
    private fun toReportRow(r: OperationRow) = listOf(
        ReportCell.text(r.dateTime), ReportCell.text(r.kind.label), ReportCell.text(r.folio), ReportCell.text(r.reference ?: "—"),
        ReportCell.text(r.actor ?: "—"), r.amountCents?.let { ReportCell.moneyCents(it) } ?: ReportCell.text("—"),
        ReportCell.text(r.quantity ?: "—"), ReportCell.text(r.detail),
    )

    // Refetches instead of reusing state.rows, so the export reaches up to 100000 rows rather than
    // the 500 on screen. It uses the snapshot's kinds and range.
    private suspend fun exportHistory(
        current: HistoryExportState,
        format: ExportFormat,
        from: String,
        to: String,
    ) {
        // Loads up to 100000 rows, starting at offset 0
        runCatching { reportSource.getSummary(from, to) to reportSource.listRows(from, to, current.kinds, 100000L, 0L) }.fold(
            onSuccess = { (detail, rows) ->
                if (rows.isEmpty()) {
                    // An empty result only sets an info message, and return@fold leaves the
                    // success branch so no document is sent.
                    state.value = state.value.copy(message = "No hay datos para exportar")
                    return@fold
                }

                val meta = runCatching { metaProvider.loadMeta() }.getOrDefault(ReportMeta("", null, "", null))
                val period = "${current.startDate} a ${current.endDate}"
                val selectedKinds = current.kinds
                // Only list the kinds when not all of them are selected
                val filters = if (selectedKinds.size < OperationsRowKind.all().size) {
                    // With two kinds selected, this yields one filter line: Tipos followed by
                    // their two labels joined by a comma.
                    listOf("Tipos: ${selectedKinds.joinToString(", ") { it.label }}")
                } else emptyList()

                val kpis = kpisFor(detail)

                val document = ReportDocument(
                    title = "Histórico de operaciones",
                    period = period,
                    filters = filters,
                    kpis = kpis,
                    columns = historyColumns(),
                    rows = rows.map { row -> toReportRow(row) },
                    meta = meta,
                )

                val extension = when (format) {
                    // The file name uses the start and end dates as typed, with the extension
                    // picked here.
                    ExportFormat.PDF -> "pdf"
                    ExportFormat.XLSX -> "xlsx"
                    ExportFormat.CSV -> "csv"
                }
                effects.trySend(ExportRequest.Document(
                    format = format,
                    document = document,
                    fileName = "historico_operaciones_${current.startDate}_${current.endDate}.$extension",
                ))
            },
            onFailure = { error ->
                state.value = state.value.copy(error = error.message)
            },
        )
    }
}
