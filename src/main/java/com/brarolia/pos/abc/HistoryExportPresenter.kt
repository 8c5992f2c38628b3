package com.brarolia.pos.abc

import androidx.lifecycle.ViewModel
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportDocument
import com.brarolia.pos.core.report.ReportMeta
import com.brarolia.pos.reports.OperationsRowKind

class HistoryExportPresenter : ViewModel() {

    /**
     * Builds a report of the rows in [from, to] for the selected kinds and sends it as an export
     * request. A load failure only sets the error text and sends no request.
     */
    private suspend fun exportHistory(
        current: HistoryExportState,
        format: ExportFormat,
        from: String,
        to: String,
    ) {
        // Loads up to 100000 rows, starting at offset 0
        runCatching { reportSource.listRows(from, to, current.kinds, 100000L, 0L) }.fold(
            onSuccess = { rows ->
                if (rows.isEmpty()) {
                    // An empty result stops here with a user message, so no file request is sent.
                    state.value = state.value.copy(message = "No hay datos para exportar")
                    return@fold
                }

                val meta = runCatching { metaProvider.loadMeta() }.getOrDefault(ReportMeta("", null, "", null))
                val period = "${current.startDate} a ${current.endDate}"
                val selectedKinds = current.kinds
                // Only list the kinds when not all of them are selected
                val filters = if (selectedKinds.size < OperationsRowKind.all().size) {
                    listOf("Tipos: ${selectedKinds.joinToString(", ") { it.label }}")
                } else emptyList()

                val kpis = kpisFor(current.detail)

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
                    // This `when` covers every ExportFormat, so a new format will not compile
                    // until it gets an extension here.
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
