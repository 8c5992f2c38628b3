/*
 * Saves the exported report bytes through FileDialogs and tells the user the outcome in a
 * snackbar.
 */
package com.brarolia.pos.reports2

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.core.files.FileDialogs

suspend fun exportReport(
    fileDialogs: FileDialogs, snackbarHostState: SnackbarHostState,
    fileName: String, bytes: ByteArray
) {
    // Checked first, so no save is tried while the file dialogs are inactive.
    if (!fileDialogs.active) {
        snackbarHostState.showSnackbar("Este equipo no puede guardar archivos", duration = SnackbarDuration.Short)
        return
    }
    val saved = runCatching { fileDialogs.saveFile(fileName, bytes) }
        .getOrElse { snackbarHostState.showSnackbar("No se pudo exportar: ${it.message ?: "error"}", duration = SnackbarDuration.Short); return }
    // When saveFile returns false, the function ends with no message.
    if (saved) snackbarHostState.showSnackbar("Reporte exportado: $fileName", duration = SnackbarDuration.Short)
}
