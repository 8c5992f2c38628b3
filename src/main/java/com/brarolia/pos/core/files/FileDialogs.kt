package com.brarolia.pos.core.files

import java.io.File
import javax.swing.JFileChooser
import javax.swing.filechooser.FileNameExtensionFilter
import kotlin.io.readBytes
import kotlin.io.writeBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.swing.Swing
import kotlinx.coroutines.withContext

class FileDialogs {

    val active: Boolean = true

    suspend fun openFile(extensions: List<String>): LogoFile? {
        // Diálogo nativo (Swing tiene que correr en el EDT, así que va en Dispatchers.Swing).
        val file = withContext(Dispatchers.Swing) {
            JFileChooser().apply {
                dialogTitle = "Selecciona un archivo"
                // The "all files" option appears only when no extensions are given; otherwise the
                // filter limits what is listed.
                isAcceptAllFileFilterUsed = extensions.isEmpty()
                if (extensions.isNotEmpty()) {
                    // For ["png", "jpg"] the description reads ".png, .jpg".
                    val description = extensions.joinToString(", ") { ".$it" }
                    fileFilter = FileNameExtensionFilter(description, *extensions.toTypedArray())
                }
            }.takeIf { it.showOpenDialog(null) == JFileChooser.APPROVE_OPTION }?.selectedFile
        } ?: return null
        // Leer el archivo no debe bloquear el EDT de Swing; se hace en un hilo de IO.
        return withContext(Dispatchers.IO) {
            LogoFile(file.name, file.readBytes())
        }
    }

    suspend fun saveFile(fileName: String, bytes: ByteArray): Boolean {
        val file = withContext(Dispatchers.Swing) {
            JFileChooser().apply {
                dialogTitle = "Guardar archivo"
                selectedFile = File(fileName)
            }.let {
                // Cancelling yields null, so saveFile returns false and writes nothing.
                if (it.showSaveDialog(null) != JFileChooser.APPROVE_OPTION) return@withContext null
                val target = it.selectedFile
                // Si el usuario eligió una carpeta, completamos el nombre automáticamente.
                if (target.isDirectory) File(target, fileName) else target
            }
        } ?: return false
        withContext(Dispatchers.IO) {
            // A typed path may name folders that do not exist yet; a bare name has no parentFile,
            // so nothing is created.
            file.parentFile?.mkdirs()
            file.writeBytes(bytes)
        }
        return true
    }

}
