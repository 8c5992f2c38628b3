package com.brarolia.pos.printing

import com.brarolia.pos.shared.api.dto.PrinterType

/**
 * Fuente abstracta para encontrar impresoras de impresión directa.
 */
interface PrinterLookup {

    /**
     * Obtiene las impresoras disponibles.
     *
     * @param printerType si no es null, restringe el resultado a impresoras
     * de ese tipo.
     */
    suspend fun findPrinters(printerType: PrinterType? = null): List<DiscoveredPrinter>
}
