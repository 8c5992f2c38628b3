/*
 * Keeps the receipt logo as one file in a hidden folder under the user's home directory, and reads
 * image bytes to get size and color. All four operations run on the IO dispatcher. saveLogo first
 * deletes every ticket-logo file, whatever its extension, then returns the new name for loadLogo
 * and deleteLogo to use.
 */
package com.brarolia.pos.core.files

import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import javax.imageio.ImageIO
import kotlin.math.max
import kotlin.math.min
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Guarda el logo del ticket como un archivo en el directorio home del usuario
 * (`~/.enaro/`).
 */
class LogoStore : LogoRepository {

    private val directory: File = File(System.getProperty("user.home"), ".enaro").apply { mkdirs() }

    override suspend fun saveLogo(bytes: ByteArray, extension: String): String = withContext(Dispatchers.IO) {
        // A blank extension falls back to png, so "JPG" gives ticket-logo.jpg and "" gives
        // ticket-logo.png.
        val ext = extension.lowercase().ifBlank { "png" }
        val fileName = "ticket-logo.$ext"
        // Replace any previous logo file (any extension) so we never leave stale bytes behind.
        directory.listFiles { f -> f.isTicketLogo() }?.forEach { it.delete() }
        File(directory, fileName).writeBytes(bytes)
        fileName
    }

    override suspend fun loadLogo(name: String): ByteArray? = withContext(Dispatchers.IO) {
        val file = File(directory, name)
        if (file.exists()) file.readBytes() else null
    }

    override suspend fun deleteLogo(name: String) = withContext(Dispatchers.IO) {
        File(directory, name).delete()
        // Ending with Unit makes the block's type Unit, as the interface requires, instead of the
        // Boolean that delete returns.
        Unit
    }

    override suspend fun inspectLogo(bytes: ByteArray): LogoImageInfo = withContext(Dispatchers.IO) {
        // ImageIO gives null when no reader fits the bytes, and an IOException is turned into null
        // too, so unreadable input yields a 0 by 0, non-color result.
        val image = try { ImageIO.read(ByteArrayInputStream(bytes)) } catch (e: IOException) { null }
        if (image == null) {
            LogoImageInfo(0, 0, isColor = false)
        } else {
            LogoImageInfo(image.width, image.height, isColor = hasColor(image))
        }
    }

    private fun File.isTicketLogo() = name.startsWith("ticket-logo.")

    /** Samples the image; true if any pixel has meaningful color saturation. */
    private fun hasColor(image: BufferedImage): Boolean {
        // Samples about 32 columns and rows, so a 640 px wide image steps by 20, while an image
        // narrower than 32 px checks every column.
        val stepX = (image.width / 32).coerceAtLeast(1)
        val stepY = (image.height / 32).coerceAtLeast(1)
        var x = 0
        while (x < image.width) {
            var y = 0
            while (y < image.height) {
                val rgb = image.getRGB(x, y)
                val r = (rgb shr 16) and 0xFF
                val g = (rgb shr 8) and 0xFF
                val b = rgb and 0xFF
                // A pixel counts as colored when its channel spread exceeds 24: (200,170,190)
                // spreads 30, but gray (120,118,121) spreads only 3.
                if (max(r, max(g, b)) - min(r, min(g, b)) > 24) return true
                y += stepY
            }
            x += stepX
        }
        return false
    }
}
