package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.core.report.ExportFormat
import com.brarolia.pos.core.report.ReportDocument
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** One export to produce: the format, the document and the suggested file name. */
data class ExportJob(val format: ExportFormat, val doc: ReportDocument, val fileName: String)

/**
 * Genera el archivo de cada exportación y lo guarda; si la generación falla, avisa con un snackbar.
 * [request] picks the export out of a screen's effect type; effects it maps to null are ignored.
 */
internal class ExportCollector<E>(
    private val scope: CoroutineScope,
    private val fileSaver: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter,
    private val request: (E) -> ExportJob?,
) : FlowCollector<E> {
    override suspend fun emit(value: E) {
        when (val event = request(value)) {
            null -> Unit
            else -> {
                val content = scope.runCatching {
                    // runCatching catches any exception thrown during generation, including
                    // cancellation.
                    withContext(Dispatchers.IO, ExportBytesTask(event, exporter))
                }.getOrElse {
                    // showSnackbar suspends until the snackbar is dismissed, so the next event
                    // waits for it.
                    snackbarState.showSnackbar("No se pudo generar el archivo", duration = SnackbarDuration.Short)
                    // Returning here skips saving, so nothing is written when generation fails.
                    return
                }
                exportReport(fileSaver, snackbarState, event.fileName, content)
            }
        }
    }
}
