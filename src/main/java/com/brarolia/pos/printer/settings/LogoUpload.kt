/*
 * Lets the user pick an image file and, if one is chosen, sends its bytes and extension to the
 * preview model for printing.
 */
package com.brarolia.pos.printer.settings

import com.brarolia.pos.core.files.FileDialogs
import com.brarolia.pos.postsale.PrintPreviewViewModel

internal class LogoUpload(
    private val fileStorage: FileDialogs,
    private val events: PrintPreviewViewModel
) {
    suspend fun run() {
        val file = fileStorage.openFile(listOf("png", "jpg", "jpeg", "bmp", "gif"))
        if (file != null) {
            // A name without a dot falls back to "png"; the extension keeps its original case.
            val extension = file.name.substringAfterLast('.', "png")
            events.handleAction(
                PrintPreviewViewModel.PreviewAction.PrintImage(file.data, extension)
            )
        }
    }
}
