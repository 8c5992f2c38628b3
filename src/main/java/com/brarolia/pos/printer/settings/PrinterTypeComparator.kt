/*
 * Ranks discovered printers by category: thermal first, unknown next and non-thermal last.
 * Printers of the same category compare as 0, so a stable sort keeps their input order.
 */
package com.brarolia.pos.printer.settings

import com.brarolia.pos.printing.DiscoveredPrinter
import com.brarolia.pos.printing.PrinterCategory

class PrinterTypeComparator<T> : Comparator<DiscoveredPrinter> {
    override fun compare(
        o: DiscoveredPrinter,
        o1: DiscoveredPrinter,
    ): Int {
        // There is no else branch, so any new category must be ranked here before this compiles.
        val left = when (o.kind) {
            PrinterCategory.THERMAL -> 0
            PrinterCategory.UNKNOWN -> 1
            PrinterCategory.NON_THERMAL -> 2
        }
        val right = when (o1.kind) {
            PrinterCategory.THERMAL -> 0
            PrinterCategory.UNKNOWN -> 1
            PrinterCategory.NON_THERMAL -> 2
        }
        return compareValues(left, right)
    }
}
