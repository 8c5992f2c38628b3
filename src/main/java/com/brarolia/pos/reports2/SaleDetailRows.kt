/*
 * Publishes one sale allocation's product name and six detail rows into shared state when its
 * card's detail action fires.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.AllocationDetailRow

internal class SaleDetailRows(
    private val item: AllocationDetailRow,
    private val rowsState: MutableState<Pair<String, List<ReportDetailRow>>>,
) : () -> Unit {
    override fun invoke() {
        // The date row uses only the first ten characters of consumedAt, or the whole string if it
        // is shorter, the same text the sale header shows.
        val rows = listOf(
            ReportDetailRow("Fecha", item.consumedAt.take(10)),
            ReportDetailRow("Origen", item.origin, false),
            ReportDetailRow("Vendidas", MoneyFormatter.formatCompact(item.unitsSold)),
            ReportDetailRow("Costo unitario", MoneyFormatter.formatCents(item.unitCostCents)),
            ReportDetailRow("Ingreso", MoneyFormatter.formatCents(item.revenueCents)),
            ReportDetailRow("Ganancia", MoneyFormatter.formatCents(item.profitCents)),
        )
        // Assigning the pair once replaces any earlier card's title and rows together.
        rowsState.value = item.productName to rows
    }
}
