/*
 * Draws one lazy-list row for a unit's sales as a ranked SummaryCard. Clicking it writes that
 * unit's detail into the shared state through VendorRowsUpdater.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter as CurrencyFormatter
import com.brarolia.pos.reports.UnitSalesRow

class VendorItemContent(private val items: List<UnitSalesRow>, private val state: MutableState<Pair<String, List<ReportDetailRow>>>) {

    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val vendor = items[index]
        // Ranks are one-based, so index 0 shows as rank 1.
        val rank = index + 1
        val titulo = vendor.unit
        val countStr = CurrencyFormatter.MoneyFormatter.formatCents(vendor.revenueCents)
        val subtitle = "${CurrencyFormatter.MoneyFormatter.formatDecimal(vendor.pctOfTotal, 1)}%"
        // The bar fraction rescales pctOfTotal from a percentage, so 25.0 gives 0.25. The click
        // handler is remembered per vendor, so a new one is made only when that row changes.
        SummaryCard(
            title = titulo,
            count = countStr,
            subtitle = subtitle,
            rank = rank,
            fraction = (vendor.pctOfTotal / 100.0).toFloat(),
            onClick = remember(vendor) { VendorRowsUpdater(vendor, state) },
            titleContent = { VendorTitle(vendor)(this) }
        )
    }
}
