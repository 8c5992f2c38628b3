package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ReportExporter
import com.brarolia.pos.abc.ExportEvent
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

/** Genera el archivo de cada exportación y lo guarda; si la generación falla, avisa con un snackbar. */
internal class ExportCollector(
    private val scope: CoroutineScope,
    private val fileSaver: FileDialogs,
    private val snackbarState: SnackbarHostState,
    private val exporter: ReportExporter,
) : FlowCollector<ExportEvent> {
    override suspend fun emit(event: ExportEvent) {
        when (event) {
            is ExportEvent.Export -> {
                val content = scope.runCatching {
                    // runCatching catches any exception thrown during generation, including
                    // cancellation.
                    withContext(Dispatchers.a(), ExportBytesTask(event, exporter))
                }.getOrElse {
                    // showSnackbar suspends until the snackbar is dismissed, so the next event
                    // waits for it.
                    snackbarState.showSnackbar("No se pudo generar el archivo", duration = SnackbarDuration.a)
                    // Returning here skips saving, so nothing is written when generation fails.
                    return
                }
                exportReport(fileSaver, snackbarState, event.fileName, content)
            }
        }
    }
}
