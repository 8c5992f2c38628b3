/*
 * Collects history export events and encodes each one's data as CSV, XLSX or PDF, then hands the
 * bytes and file name to FileSaver to be written. If encoding fails, the error is shown in a
 * snackbar and no file is saved.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.feature.reports.viewmodel.HistoryViewModel.HistoryExportEvent
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.W
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

private class ReportExportCollector(
    private val scope: CoroutineScope,
    private val fileStore: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter,
) : FlowCollector<HistoryExportEvent> {
    override suspend fun emit(value: HistoryExportEvent) {
        // Only ExportReady events are handled; any other event type throws
        // NoWhenBranchMatchedException.
        val ready = value as? HistoryExportEvent.ExportReady ?: throw NoWhenBranchMatchedException()
        // runCatching turns any exception thrown by the encoders into a failed Result instead of
        // ending the collection.
        val bytesResult = runCatching {
            withContext(W.a()) {
                when (ready.format) {
                    ExportFormat.CSV -> ready.data.toCsvBytes()
                    ExportFormat.XLSX -> exporter.exportExcel(ready.data)
                    ExportFormat.PDF -> exporter.exportPdf(ready.data)
                }
            }
        }
        val bytes = bytesResult.getOrElse {
            snackbarState.showSnackbar(
                message = "No se pudo generar el archivo",
                duration = SnackbarDuration.Short,
            )
            // Returns from emit, so FileSaver is never reached when encoding failed.
            return
        }
        FileSaver.exportReport(
            fileStore = fileStore,
            snackbarState = snackbarState,
            fileName = ready.name,
            bytes = bytes,
        )
    }
}
