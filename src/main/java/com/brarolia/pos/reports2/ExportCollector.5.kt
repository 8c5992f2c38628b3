package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import com.brarolia.pos.abc.DeadStockViewModel.Effect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Collects export [Effect]s: generates the file bytes in the requested format off the
 * calling dispatcher, then hands them to the file save. A failed generation shows a
 * snackbar instead.
 */
class ExportCollector(
    private val scope: CoroutineScope,
    private val fileSink: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter,
) : FlowCollector<Effect> {
    override suspend fun emit(value: Effect) {
        handleRequest(value)
    }

    suspend fun handleRequest(request: Effect) {
        // Only Export effects are handled; any other effect throws out of emit and ends the
        // collection.
        if (request !is Effect.Export) throw NoWhenBranchMatchedException()
        // runCatching captures any Throwable from generation, so a failure reaches the snackbar
        // below instead of propagating.
        val result = scope.runCatching {
            // Serialisation runs on a background dispatcher.
            withContext(Dispatchers.a()) {
                // The when is exhaustive over ExportFormat, so a new format needs its own branch
                // here.
                when (request.format) {
                    ExportFormat.CSV -> toCsvBytes(request.doc)
                    ExportFormat.XLSX -> exporter.exportExcel(request.doc)
                    ExportFormat.PDF -> exporter.exportPdf(request.doc)
                }
            }
        }
        // On failure nothing is saved, and showSnackbar suspends until the message is dismissed.
        if (result.exceptionOrNull() != null) {
            snackbarState.showSnackbar(
                "No se pudo generar el archivo",
                duration = SnackbarDuration.a,
            )
            return
        }
        // getOrThrow cannot throw here because failures returned above.
        exportReport(fileSink, snackbarState, request.fileName, result.getOrThrow())
    }
}
