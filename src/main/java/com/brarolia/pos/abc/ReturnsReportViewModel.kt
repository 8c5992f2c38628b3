package com.brarolia.pos.abc

import com.brarolia.pos.core.report.Chart
import com.brarolia.pos.core.report.ColumnType
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.Kpi
import com.brarolia.pos.core.report.MetaProvider
import com.brarolia.pos.core.report.ReportCell
import com.brarolia.pos.core.report.ReportColumn
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.core.format.MoneyFormatter as CurrencyFormatter
import com.brarolia.pos.reports.ReturnsReportResult
import com.brarolia.pos.reports.ReturnsReportSource
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.data.sync.ChangeWatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlinx.datetime.LocalDate
import kotlinx.datetime.TimeZone
import kotlinx.datetime.todayIn

/**
 * Estado/presentador del Reporte de Devoluciones: resumen y desglose por producto y por
 * motivo para una ventana de fechas. Expone un [stateFlow] y un [effects] de un solo disparo
 * (peticiones de exportación).
 */
class ReturnsReportViewModel(
    private val repository: ReturnsReportSource,
    private val exportService: MetaProvider,
    private val scope: CoroutineScope,
    /**
     * Tipos de reporte que cambian; se recarga cuando cambian devoluciones o ventas.
     * Por defecto vacío — sin auto-recarga.
     */
    reportTypes: Flow<ReportType> = emptyFlow(),
) {
    data class State(
        val isLoading: Boolean = false,
        val error: String? = null,
        val message: String? = null,
        val dateFrom: String = "",
        val dateTo: String = "",
        /** Reporte de devoluciones cargado con los filtros aplicados actualmente. */
        val result: ReturnsReportResult? = null,
    )

    sealed interface ReturnsIntent {
        data object Start : ReturnsIntent
        data class SetDateFrom(val value: String) : ReturnsIntent
        data class SetDateTo(val value: String) : ReturnsIntent

        data class Export(val format: ExportFormat) : ReturnsIntent
        data object DismissError : ReturnsIntent
        data object DismissMessage : ReturnsIntent
        /** Restaura todos los filtros de fecha a sus valores originales (mes en curso hasta hoy). */
        data object ClearFilters : ReturnsIntent
    }

    // Un solo disparo: una petición de exportación.
    sealed interface ExportEffect {
        data class Export(
            val format: ExportFormat,
            val doc: ReportDocument,
            val fileName: String,
        ) : ExportEffect
    }

    // Estado inicial: mes en curso hasta hoy.
    private val state = MutableStateFlow(defaultDateRange().let { (from, to) ->
        State(dateFrom = from, dateTo = to)
    })
    val stateFlow: StateFlow<State> = state.asStateFlow()

    /**
     * A buffered channel lets trySend succeed without suspending while there is room.
     * receiveAsFlow hands each effect to one collector only, so an export request is consumed
     * once.
     */
    private val _effects = Channel<ExportEffect>(Channel.BUFFERED)
    val effects: Flow<ExportEffect> = _effects.receiveAsFlow()

    // Recarga por tipo de reporte, con el scope del VM.
    private val scopedReportFlow = ChangeWatcher(reportTypes, scope)
    /**
     * Only the first Start triggers an immediate load. Later Starts skip it and go straight to
     * registering the change watch.
     */
    private var loaded = false
    // Identifies the most recent load; only its response is applied to the state.
    private var loadSeq = 0

    fun dispatch(intent: ReturnsIntent) {
        when (intent) {
            ReturnsIntent.Start -> {
                if (!loaded) {
                    loaded = true
                    loadReturns()
                }
                // This reloads when RETURNS or SALES data changes. With the default empty
                // reportTypes flow it never fires.
                scopedReportFlow.watch(arrayOf(ReportType.RETURNS, ReportType.SALES)) { loadReturns() }
            }
            is ReturnsIntent.SetDateFrom -> {
                // Every edit reloads at once. An incomplete or invalid date simply skips the load
                // until the range validates.
                state.value = state.value.copy(dateFrom = intent.value)
                loadReturns()
            }
            is ReturnsIntent.SetDateTo -> {
                state.value = state.value.copy(dateTo = intent.value)
                loadReturns()
            }
            is ReturnsIntent.Export -> exportReport(intent.format)
            ReturnsIntent.DismissError -> state.value = state.value.copy(error = null)
            ReturnsIntent.DismissMessage -> state.value = state.value.copy(message = null)
            ReturnsIntent.ClearFilters -> {
                val (from, to) = defaultDateRange()
                state.value = state.value.copy(dateFrom = from, dateTo = to)
                loadReturns()
            }
        }
    }

    /**
     * Carga el reporte de devoluciones para la ventana de fechas actual. No carga con un
     * rango de fechas inválido.
     */
    private fun loadReturns() {
        // The snapshot is taken before launching, so the request uses the dates as they were when
        // this was called.
        val s = state.value
        // With an invalid range nothing changes: isLoading stays as it was and the previous result
        // is kept.
        if (!isDateRangeValid()) return
        state.value = state.value.copy(isLoading = true)
        val seq = ++loadSeq
        scope.launch {
            runCatching { repository.loadReturnsReport(s.dateFrom, s.dateTo) }
                .onSuccess { report ->
                    if (seq == loadSeq) {
                        state.value = state.value.copy(isLoading = false, result = report)
                    }
                }
                .onFailure {
                    if (seq == loadSeq) {
                        state.value = state.value.copy(isLoading = false, error = it.message)
                    }
                }
        }
    }

    /**
     * Construye un [ReportDocument] (KPIs + columnas + filas + un gráfico de pastel por motivo)
     * con las [columns] compartidas (+ [ReportMeta]) y emite un [ExportEffect.Export].
     * Con un rango de fechas inválido o sin filas solo se muestra un mensaje.
     */
    private fun exportReport(format: ExportFormat) {
        // The period, file name and rows all come from this one snapshot, so they describe the
        // same state even if filters change while export runs.
        val s = state.value
        val result = s.result
        if (!isDateRangeValid()) {
            // This is reported as a dismissible message rather than an error, so no export effect
            // is sent.
            state.value = state.value.copy(message = "Revisa las fechas: usa el formato AAAA-MM-DD.")
            return
        }
        // The check uses byProduct only. A result with reasons but no product rows still counts as
        // empty, because the rows are the table body.
        if (result == null || result.byProduct.isEmpty()) {
            state.value = state.value.copy(message = "No hay datos para exportar")
            return
        }
        scope.launch {
            // If metadata cannot be loaded, the export still proceeds with a blank business and
            // report name.
            val meta = runCatching { exportService.loadMeta() }.getOrElse {
                ReportMeta(businessName = "", generatedAt = "")
            }
            val doc = buildDocument(
                period = "${s.dateFrom} a ${s.dateTo}",
                result = result,
                meta = meta,
            )
            val ext = when (format) {
                ExportFormat.PDF -> "pdf"
                ExportFormat.XLSX -> "xlsx"
                ExportFormat.CSV -> "csv"
            }
            // This yields a name like "devoluciones_<from>_<to>.xlsx", with both dates as typed in
            // the filters.
            _effects.trySend(
                ExportEffect.Export(
                    format = format,
                    doc = doc,
                    fileName = "devoluciones_${s.dateFrom}_${s.dateTo}.$ext",
                ),
            )
        }
    }

    /** ¿El rango local está listo para el alcance por fechas? Reusa [DateRanges.areValidDates]. */
    private fun isDateRangeValid(): Boolean =
        DateRanges.areValidDates(state.value.dateFrom, state.value.dateTo)

    companion object {
        // Primer día del mes en curso hasta hoy.
        private fun defaultDateRange(): Pair<String, String> {
            // Uses the device's current time zone, so the start of the month and today follow
            // local time. LocalDate.toString produces ISO yyyy-MM-dd, for example the 1st of the
            // month as "YYYY-MM-01".
            val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
            return LocalDate(today.year, today.monthNumber, 1).toString() to today.toString()
        }

        /** Columnas compartidas entre pantalla y reporte: títulos, tipos y anchos de `weight`. */
        val columns: List<ReportColumn> = listOf(
            ReportColumn(name = "Producto", type = ColumnType.TEXT, weight = 2f),
            ReportColumn(name = "SKU", type = ColumnType.TEXT, weight = 1f),
            ReportColumn(name = "# devol.", type = ColumnType.NUMBER, weight = 0.9f),
            ReportColumn(name = "Unidades", type = ColumnType.NUMBER, weight = 1f),
            ReportColumn(name = "Reembolsado", type = ColumnType.MONEY_CENTS, weight = 1.1f),
            ReportColumn(name = "% del total", type = ColumnType.PERCENT, weight = 0.9f),
        )

        /** Construye el documento de exportación del reporte de devoluciones. */
        private fun buildDocument(period: String, result: ReturnsReportResult, meta: ReportMeta): ReportDocument {
            val kpis = listOf(
                Kpi("Devoluciones", result.returnCount.toString()),
                Kpi("Reembolsado", CurrencyFormatter.formatCents(result.refundCents)),
                Kpi("Tasa de devolución", "${CurrencyFormatter.formatDecimal(result.returnRatePct, 1)}%"),
                Kpi("Motivo principal", result.topReason ?: "—"),
            )
            val rows = result.byProduct.map { row ->
                listOf<ReportCell>(
                    ReportCell.text(row.productName),
                    ReportCell.text(row.sku),
                    ReportCell.wholeNumber(row.returnCount),
                    ReportCell.number(row.units),
                    ReportCell.moneyCents(row.refundCents),
                    ReportCell.percent(row.pctOfTotal),
                )
            }
            // Only the first 8 reasons in the order given by the result go into the pie. The rest
            // are left out of the chart.
            val top = result.byReason.take(8)
            // With no reasons the document has no chart instead of an empty pie.
            val chart = if (top.isNotEmpty()) {
                Chart.Pie(
                    title = "Devoluciones por motivo",
                    labels = top.map { it.reason },
                    values = top.map { it.count.toDouble() },
                )
            } else {
                null
            }
            return ReportDocument(
                title = "Devoluciones",
                period = period,
                kpis = kpis,
                columns = columns,
                rows = rows,
                chart = chart,
                meta = meta,
            )
        }
    }
}
