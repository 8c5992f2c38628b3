/*
 * Turns an export request into file bytes in the chosen format, then either saves them or shows an
 * error snackbar. emit forwards each collected effect to handleExportEvent. The bytes are built
 * inside withContext, and the save or snackbar call runs after that block returns, back in the
 * collector's own context.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import com.brarolia.pos.abc.DiscountReportViewModel.ReportEffect
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.W
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/**
 * Collector of [ReportEffect]s. Builds the requested export file on a background dispatcher,
 * hands it to [saveExportedFile] and reports failures through the snackbar.
 */
internal class ExportCollector(
    private val scope: CoroutineScope,
    private val fileType: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter
) : FlowCollector<ReportEffect> {

    override suspend fun emit(value: ReportEffect) {
        handleExportEvent(value)
    }

    private suspend fun handleExportEvent(event: ReportEffect) {
        // Only ExportRequest effects do anything here, and any other effect passes through the
        // when with no action.
        when (event) {
            is ReportEffect.ExportRequest -> {
                // Any exception thrown while building the bytes is caught here and becomes the
                // failure branch, so saving is reached only with a fully built byte array.
                scope.runCatching {
                    withContext(W.a()) {
                        when (event.format) {
                            ExportFormat.CSV -> event.doc.toCsvBytes()
                            ExportFormat.XLSX -> exporter.toXlsxBytes(event.doc)
                            ExportFormat.PDF -> exporter.toPdfBytes(event.doc)
                        }
                    }
                }.fold(
                    onSuccess = { bytes ->
                        saveExportedFile(fileType, snackbarState, event.fileName, bytes)
                    },
                    onFailure = {
                        snackbarState.showSnackbar(
                            message = "No se pudo generar el archivo",
                            duration = SnackbarDuration.Short
                        )
                    }
                )
            }
        }
    }
}
