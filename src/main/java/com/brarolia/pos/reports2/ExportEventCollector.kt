/*
 * Serves as the FlowCollector for export effects, so each emitted value runs handleEvent in turn,
 * and the next value waits until that export finishes or fails.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.abc.ExportEffect
import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.core.report.ReportExporter
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.W
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects export effects: builds the file bytes for each [ExportEffect.Export] with [exporter]
 * and hands them to [exportReport], or shows a snackbar on [snackbarHostState] when building them fails.
 */
internal class ExportEventCollector(
    private val scope: CoroutineScope,
    private val fileSaver: FileDialogs,
    private val snackbarHostState: SnackbarHostState,
    private val exporter: ReportExporter,
) : FlowCollector<ExportEffect> {


    override suspend fun emit(value: ExportEffect) {
        handleEvent(value)
    }

    suspend fun handleEvent(request: ExportEffect) {

        if (request is ExportEffect.Export) {
            val bytes =
                try {
                    // The bytes are built inside withContext(W.a()), and the producer receives
                    // that block's scope.
                    withContext(W.a())
                    {
                        ExportBytesProducer(request, exporter)(this)
                    }
                } catch (e: Throwable) {
                    snackbarHostState.showSnackbar(
                        message = "No se pudo generar el archivo",
                        duration = SnackbarDuration.Long,
                    )
                    return

                }
            exportReport(
                fileSaver = fileSaver, snackbarHostState = snackbarHostState,
                fileName = request.fileName, bytes = bytes
            )
        } else {
            // Any effect other than Export is rejected by throwing, so a new ExportEffect subtype
            // needs its own branch here.
            throw (NoWhenBranchMatchedException())
        }
    }

}
