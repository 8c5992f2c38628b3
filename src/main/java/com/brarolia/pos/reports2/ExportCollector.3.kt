/*
 * Turns each export request effect into file bytes and hands them on for saving. A flow collected
 * with this collector calls emit, which suspends until the request is handled, so requests are
 * processed one at a time. Encoding runs on the IO dispatcher, and the format picks CSV conversion
 * or the exporter's Excel or PDF writer. If encoding throws, a short snackbar is shown and nothing
 * is saved.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.abc.ExportEffect
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.toCsvBytes
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maneja las solicitudes de export.
 *
 * Recibe el `ExportEffect.ExportRequest`, genera los bytes en el formato pedido
 * con `ReportExporter` (o como CSV) y delega el guardado a `exportReport`.
 *
 * Errores de generación se reportan vía snackbar.
 */
internal class ExportCollector(
    private val scope: CoroutineScope,
    private val saver: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter,
): FlowCollector<ExportEffect> {
    override suspend fun emit(value: ExportEffect) {
        handleExportRequest(value)
    }

    suspend fun handleExportRequest(effect: ExportEffect) {
        // Only ExportRequest is handled; any other effect passes through and does nothing.
        when (effect) {
            is ExportEffect.ExportRequest -> {
                val bytes = try {
                    // Encoding moves to the IO dispatcher so file generation does not block the
                    // collector's caller, and the chosen branch's result becomes bytes.
                    withContext(Dispatchers.IO) {
                        when (effect.format) {
                            ExportFormat.CSV -> effect.doc.toCsvBytes()
                            ExportFormat.XLSX -> exporter.exportExcel(effect.doc)
                            ExportFormat.PDF -> exporter.exportPdf(effect.doc)
                        }
                    }
                } catch (e: Throwable) {
                    snackbarState.showSnackbar(
                        message = "No se pudo generar el archivo",
                        duration = SnackbarDuration.Short,
                    )
                    // Returning here skips exportReport, so no save is attempted after a failed
                    // encoding.
                    return
                }
                exportReport(
                    fileDialogs = saver,
                    snackbarState = snackbarState,
                    fileName = effect.fileName,
                    bytes = bytes,
                )
            }
        }
    }
}
