/*
 * Opens a cash drawer by writing a pulse command for the configured pin to a printer stream, on
 * the IO dispatcher under a 3000 ms timeout.
 */
package com.brarolia.pos.printing

import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class PrinterCashDrawer(
    private val streamFactory: (PrinterConfigDto) -> OutputStream = ::createStream
) : CashDrawerOpener {
    override suspend fun openDrawer(config: PrinterConfigDto) {
        withContext(Dispatchers.IO) {
            try {
                withTimeout(3000) {
                    // use closes the stream even when the write throws.
                    streamFactory(config).use { stream ->
                        stream.write(EscPosCommands.cashDrawerPulse(config.drawerPin))
                        stream.flush()
                    }
                }
            } catch (e: Exception) {
                // Failures, the timeout included, surface as PrinterScanException with the
                // original cause kept.
                throw PrinterScanException("Error al abrir cajon de efectivo: ${e.message}", e)
            }
        }
    }
}
