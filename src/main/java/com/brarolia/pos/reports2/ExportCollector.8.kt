/*
 * Turns export requests from a flow into saved files: each report is rendered to bytes in its
 * requested format and passed with its file name to exportReport, while a rendering failure only
 * shows a snackbar.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.bz
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import com.brarolia.pos.abc.CostViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.W
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

private class ExportCollector(
    private val scope: CoroutineScope,
    private val store: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter,
) : FlowCollector<CostViewModel.ExportRequest> {
    suspend fun onExportRequest(request: CostViewModel.ExportRequest) {
        return when (request) {
            is CostViewModel.ExportRequest.ExportRequestData -> {
                // Any exception while rendering becomes a failed Result here instead of reaching
                // the flow's collector.
                val bytes = scope.runCatching {
                    withContext(W.a()) {
                        when (request.format) {
                            ExportFormat.CSV -> toCsvBytes(request.report)
                            ExportFormat.XLSX -> exporter.exportExcel(request.report)
                            ExportFormat.PDF -> exporter.exportPdf(request.report)
                        }
                    }
                }.getOrElse {
                    snackbarState.showSnackbar("No se pudo generar el archivo", duration = bz.a)
                    // getOrElse is inline, so this return leaves onExportRequest itself, and
                    // exportReport never runs for a failed request.
                    return
                }
                exportReport(store, snackbarState, request.fileName, bytes)
            }
        }
    }

    /**
     * Flow collection awaits emit, so a second request is only handled after the previous one is
     * saved or reported as failed.
     */
    override suspend fun emit(value: CostViewModel.ExportRequest) {
        onExportRequest(value)
    }
}
