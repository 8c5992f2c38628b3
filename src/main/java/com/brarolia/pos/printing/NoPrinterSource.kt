package com.brarolia.pos.printing

import com.brarolia.pos.shared.api.dto.PrinterType

/** Fuente que no encuentra impresoras. */
object NoPrinterSource : PrinterLookup {
    /**
     * Ignores printerType and always returns an empty list.
     */
    override suspend fun findPrinters(printerType: PrinterType?): List<DiscoveredPrinter> = emptyList()
}
