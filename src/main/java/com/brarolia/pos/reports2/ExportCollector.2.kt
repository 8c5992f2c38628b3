/*
 * Turns dashboard export events into report files. emit forwards each event to onExport, which
 * builds the bytes for the requested format inside withContext and then hands them to exportReport
 * for saving and user feedback. If generation throws, a snackbar is shown and no save is
 * attempted.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import com.brarolia.pos.abc.DashboardViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.W
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

// Builds the requested export file in the background and passes the bytes on to be saved.
class ExportCollector(
    private val scope: CoroutineScope,
    private val fileSaver: FileDialogs,
    private val snackbarHostState: SnackbarHostState,
    private val generator: ReportExporter
) : FlowCollector<DashboardViewModel.DashboardEvent> {

    override suspend fun emit(request: DashboardViewModel.DashboardEvent) =
        onExport(request)

    /**
     * Only Export events are handled. Any other event type matches no branch and does nothing.
     */
    suspend fun onExport(req: DashboardViewModel.DashboardEvent) {
        when (req) {
            is DashboardViewModel.DashboardEvent.Export -> {
                val bytes = scope.runCatching {
                    withContext(W.a()) {
                        when (req.format) {
                            ExportFormat.XLSX -> generator.exportExcel(req.report)
                            ExportFormat.PDF -> generator.exportPdf(req.report)
                            // CSV bytes come from the report itself instead of from the generator.
                            ExportFormat.CSV -> req.report.toCsvBytes()
                        }
                    }
                }.getOrElse {
                    snackbarHostState.showSnackbar("No se pudo generar el archivo", duration = SnackbarDuration.Short)
                    // This returns from onExport, so exportReport never runs without bytes.
                    return
                }
                exportReport(fileSaver, snackbarHostState, req.fileName, bytes)
            }
        }
    }
}
