/*
 * Turns each export-request effect from a flow into a saved file. The bytes for the requested
 * format are produced inside withContext(W.a()) and then handed with the file name to
 * exportReport. A failure while producing them shows a snackbar instead.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import com.brarolia.pos.abc.ReportEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.W
import kotlinx.coroutines.a.FlowCollector
import kotlinx.coroutines.withContext

class ExportCollector(
    private val scope: CoroutineScope,
    private val saver: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter,
) : FlowCollector<ReportEffect> {

    /**
     * emit suspends until the effect is fully handled, so the flow waits before sending the next
     * effect.
     */
    override suspend fun emit(value: ReportEffect) = handleState(value)

    private suspend fun handleState(value: ReportEffect) {
        when (value) {
            is ReportEffect.ExportRequest -> scope.runCatching {
                withContext(W.a()) {
                    // This when is an expression, so every format needs a branch to compile.
                    when (value.format) {
                        ExportFormat.CSV -> value.doc.toCsvBytes()
                        ExportFormat.XLSX -> exporter.exportExcel(value.doc)
                        ExportFormat.PDF -> exporter.exportPdf(value.doc)
                    }
                }
            }.fold(
                onSuccess = { bytes ->
                    exportReport(saver, snackbarState, value.fileName, bytes)
                },
                onFailure = {
                    snackbarState.showSnackbar(
                        message = "No se pudo generar el archivo",
                        duration = SnackbarDuration.a,
                    )
                },
            )
        }
    }
}
