/*
 * Prints a logo onto an ESC/POS stream: the bytes are decoded, flattened against white and shrunk
 * to the printer width, made bitonal at threshold 127, and written as a raster image aligned by
 * the logo's position.
 */
package com.brarolia.pos.printing

import com.brarolia.pos.postsale.LogoImage
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.escpos.EscPosConst
import com.github.anastaciocintra.escpos.image.BitonalThreshold
import com.github.anastaciocintra.escpos.image.CoffeeImageImpl
import com.github.anastaciocintra.escpos.image.EscPosImage
import com.github.anastaciocintra.escpos.image.RasterBitImageWrapper

object LogoPrinter {

    fun printLogo(escPos: EscPos, logo: LogoImage, printerWidth: Int) {
        try {
            // Undecodable bytes give null, and the logo is skipped without writing anything.
            val scaled = ImageProcessor.decodeAndScale(logo.logoBytes, printerWidth) ?: return

            val image = EscPosImage(
                CoffeeImageImpl(scaled),
                BitonalThreshold(127),
            )

            val bitWrapper = RasterBitImageWrapper()

            val justification = when (logo.position) {
                LogoPosition.LEFT ->
                    EscPosConst.Justification.Left_Default
                LogoPosition.CENTER ->
                    EscPosConst.Justification.Center
                LogoPosition.RIGHT ->
                    EscPosConst.Justification.Right
            }

            escPos.write(bitWrapper.setJustification(justification), image)
        } catch (ex: Exception) {
            // Any failure is only printed to standard output and not rethrown, so the rest of the
            // ticket still prints without the logo.
            println("No se pudo imprimir el logo, se omite: ${ex.message}")
        }
    }
}
