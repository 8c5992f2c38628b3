/*
 * Turns export effects from the wholesale report view model into file bytes in the requested
 * format and passes them, with the file name, to exportReport. The collector is meant to be handed
 * to a flow's collect; when building the bytes fails it shows a snackbar and skips the export
 * step.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import com.brarolia.pos.abc.WholesaleReportViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

private class ReportExportCollector(
    private val scope: CoroutineScope,
    private val destination: FileDialogs,
    private val snackbarHost: SnackbarHostState,
    private val generator: ReportExporter,
) : FlowCollector<WholesaleReportViewModel.Effect> {

    override suspend fun emit(value: WholesaleReportViewModel.Effect) {
        when (value) {
            is WholesaleReportViewModel.Effect.ExportEffect -> {
                // runCatching turns any exception thrown by the CSV, Excel or PDF builders into a
                // failure result instead of letting it end the collection.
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
                    // Leaves emit without calling exportReport, so nothing is written after a
                    // failed build; emit still returns normally, so later effects are collected.
                    return
                }
                exportReport(destination, snackbarHost, value.fileName, bytes)
            }
        }
    }
}
