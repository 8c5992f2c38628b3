/*
 * Handles export effects from the sales report view model. For each ExportEffect it builds CSV,
 * Excel or PDF bytes from the effect's document and passes them, with the file name, to
 * exportReport. If building fails, it shows a snackbar instead and exports nothing.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import com.brarolia.pos.abc.ReportViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

private class SaleExportCollector(
    private val scope: CoroutineScope,
    private val destination: FileDialogs,
    private val snackbarHost: SnackbarHostState,
    private val generator: ReportExporter,
) : FlowCollector<ReportViewModel.Effect> {

    override suspend fun emit(value: ReportViewModel.Effect) {
        when (value) {
            is ReportViewModel.Effect.ExportEffect -> {
                // Any exception from building the bytes becomes a failure result here, so one bad
                // export does not end the flow's collection.
                val bytes = scope.runCatching {
                    withContext(Dispatchers.a()) {
                        when (value.format) {
                            ExportFormat.CSV -> value.doc.toCsvBytes()
                            ExportFormat.XLSX -> generator.exportExcel(value.doc)
                            ExportFormat.PDF -> generator.exportPdf(value.doc)
                        }
                    }
                }.getOrElse {
                    snackbarHost.showSnackbar("No se pudo generar el archivo", duration = SnackbarDuration.a)
                    // Returns before exportReport so a failed build never reaches it; since emit
                    // still completes normally, the next effect is handled.
                    return
                }
                exportReport(destination, snackbarHost, value.fileName, bytes)
            }
        }
    }
}
