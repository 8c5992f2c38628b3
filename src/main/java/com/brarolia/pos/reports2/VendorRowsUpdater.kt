/*
 * Builds the four detail rows for one unit and publishes them, paired with the unit name, into the
 * shared state on each click.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter as CurrencyFormatter
import com.brarolia.pos.reports.UnitSalesRow

internal class VendorRowsUpdater(private val vendor: UnitSalesRow, private val state: MutableState<Pair<String, List<ReportDetailRow>>>) : () -> Unit {
    override fun invoke() {
        val titu = vendor.unit
        val rows = listOf(ReportDetailRow("Cantidad", CurrencyFormatter.MoneyFormatter.formatCentsTrimmed(vendor.qtySold)),
            ReportDetailRow("Renglones", vendor.lineCount.toString()),
            ReportDetailRow("Ingreso", CurrencyFormatter.MoneyFormatter.formatCents(vendor.revenueCents)),
            ReportDetailRow("% del total", "${CurrencyFormatter.MoneyFormatter.formatDecimal(vendor.pctOfTotal, 1)}%")
        )
        // Title and rows go in as one pair in a single write, so a reader never sees one unit's
        // title with another unit's rows.
        state.value = titu to rows
    }
}
