package com.brarolia.pos.printing

import java.awt.Color
import java.awt.Image
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO

object ImageProcessor {

    /**
     * Decodifica y escala el logo para la térmica (nunca scale-up).
     * Aplana transparencia contra blanco para evitar que el logo salga negro.
     *
     * @param imageBytes Bytes del logo.
     * @param printerWidth Ancho de la impresora (px).
     * @return BufferedImage escalado y en RGB, o null si falla la decodificación.
     */
    fun decodeAndScale(imageBytes: ByteArray, printerWidth: Int): BufferedImage? {
        val rawIn = ImageIO.read(ByteArrayInputStream(imageBytes)) ?: return null

        // Non-RGB images, such as ARGB PNGs, are drawn over white, so transparent pixels print
        // white rather than black.
        val src: BufferedImage = if (rawIn.type == BufferedImage.TYPE_INT_RGB) {
            rawIn
        } else {
            val flattened = BufferedImage(rawIn.width, rawIn.height, BufferedImage.TYPE_INT_RGB)
            flattened.createGraphics().apply {
                color = Color.WHITE
                fillRect(0, 0, rawIn.width, rawIn.height)
                drawImage(rawIn, 0, 0, null)
                dispose()
            }
            flattened
        }

        // Never scales up: an image no wider than printerWidth is returned unchanged.
        if (src.width <= printerWidth) return src

        val ratio = printerWidth.toDouble() / src.width.toDouble()
        // E.g. 1000x300 at printerWidth 576 gives ratio 0.576 and height 172. coerceAtLeast keeps
        // very flat images at least 1 px tall.
        val newHeight = (src.height * ratio).toInt().coerceAtLeast(1)

        return BufferedImage(printerWidth, newHeight, BufferedImage.TYPE_INT_RGB).apply {
            createGraphics().apply {
                drawImage(src.getScaledInstance(printerWidth, newHeight, Image.SCALE_SMOOTH), 0, 0, null)
                dispose()
            }
        }
    }


fun toGrayscale(bufferedImage: BufferedImage, widthPx: Int): BufferedImage {
    val threshold = 127
    val output = BufferedImage(bufferedImage.width, bufferedImage.height, BufferedImage.TYPE_INT_RGB)
    for (y in 0 until bufferedImage.height) {
        for (x in 0 until bufferedImage.width) {
            val rgb = bufferedImage.getRGB(x, y)
            val r = (rgb shr 16) and 0xff
            val g = (rgb shr 8) and 0xff
            val b = rgb and 0xff
            // Integer luma weights 0.299/0.587/0.114. Pure red (255,0,0) gives 76, below 127, so
            // it becomes black.
            val grayLevel = (r * 299 + g * 587 + b * 114) / 1000
            output.setRGB(x, y, if (grayLevel < threshold) 0x000000 else 0xFFFFFF)
        }
    }
    return output
}
}
