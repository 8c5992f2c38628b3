package com.brarolia.pos.printer.settings

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toComposeImageBitmap
import com.brarolia.pos.printing.ImageProcessor
import com.brarolia.pos.shared.api.dto.PaperWidth

/** Turns ticket image bytes into a bitmap laid out for 80 mm paper; null when the bytes can't be processed. */
fun ByteArray.decodeTicketImage(): ImageBitmap? {
    return try {
        // Scales to the 80 mm paper's dot width regardless of configuration. Undecodable bytes
        // return null here.
        val decoded = ImageProcessor.decodeAndScale(this, PaperWidth.MM_80.dots) ?: return null
        ImageProcessor.toGrayscale(decoded, decoded.width).toComposeImageBitmap()
    } catch (e: Exception) {
        null
    }
}
