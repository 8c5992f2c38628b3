/*
 * Consumes export requests from a flow: bytes are built on the W.a() context and passed with the
 * request's file name to ExportFileSaver, or a short error snackbar appears if building throws.
 * Since emit suspends through all of the handling, requests are processed one at a time.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.abc.ComparisonReportPresenter.ExportRequest
import com.brarolia.pos.abc.ComparisonReportPresenter.ExportRequest.ExportRequestData
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.W
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

internal class ExportCollector(
    private val scope: CoroutineScope,
    private val saver: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter,
) : FlowCollector<ExportRequest> {
    override suspend fun emit(value: ExportRequest) {
        handleRequest(value)
    }

    suspend fun handleRequest(request: ExportRequest) {
        // Only ExportRequestData is handled; other request types do nothing.
        when (request) {
            is ExportRequestData -> {
                // Only byte generation is guarded; an exception thrown by ExportFileSaver in
                // onSuccess escapes to the flow's collector.
                runCatching {
                    withContext(W.a()) {
                        ExportFileLambda(request, exporter).invoke()
                    }
                }.onSuccess { fileBytes ->
                    ExportFileSaver.exportReport(
                        saver,
                        snackbarState,
                        request.fileName,
                        fileBytes,
                    )
                }.onFailure {
                    // showSnackbar suspends until dismissed or timed out, so the next request
                    // waits for it.
                    snackbarState.showSnackbar(
                        message = "No se pudo generar el archivo",
                        duration = SnackbarDuration.Short,
                    )
                }
            }
        }
    }
}
