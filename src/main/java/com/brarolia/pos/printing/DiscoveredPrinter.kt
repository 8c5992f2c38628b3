/*
 * Value holder for a printer's label, address, type and category, with category defaulting to
 * UNKNOWN.
 */
package com.brarolia.pos.printing

import com.brarolia.pos.shared.api.dto.PrinterType

data class DiscoveredPrinter(
    val label: String,
    val address: String,
    val type: PrinterType,
    val kind: PrinterCategory = PrinterCategory.UNKNOWN
)
