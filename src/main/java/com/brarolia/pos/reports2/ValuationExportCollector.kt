/*
 * Collects inventory report events and, for each ready export, encodes its data in the requested
 * format inside withContext before passing the bytes and file name to FileSaver. If encoding
 * throws, a short snackbar says the file could not be generated and nothing is saved.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.abc.InventoryReportViewModel.ReportEvent
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.W
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

private class ValuationExportCollector(
    private val scope: CoroutineScope,
    private val fileStore: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter,
) : FlowCollector<ReportEvent> {
    override suspend fun emit(value: ReportEvent) {
        // Any ReportEvent other than ExportReady throws NoWhenBranchMatchedException here.
        val ready = value as? ReportEvent.ExportReady ?: throw NoWhenBranchMatchedException()
        val bytesResult = runCatching {
            withContext(W.a()) {
                // Each ExportFormat maps to one encoder: CSV is built from the data directly,
                // while XLSX and PDF go through the exporter.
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
            // The early return skips the save step after a failure.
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
