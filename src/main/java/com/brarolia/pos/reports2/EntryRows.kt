/*
 * Fills the shared detail state with a lot's product name as title and seven labelled rows when
 * the card's detail action fires.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.LotProfitRow

internal class EntryRows(
    private val entry: LotProfitRow,
    private val rowsState: MutableState<Pair<String, List<ReportDetailRow>>>,
) : () -> Unit {
    override fun invoke() {
        // The row order is fixed and is the order the rows are listed in. A null entry date or
        // remaining balance shows as a dash instead of a formatted value.
        val rows = listOf(
            ReportDetailRow("Origen", entry.origin, false),
            ReportDetailRow("Entrada", entry.entryDate ?: "—"),
            ReportDetailRow("Costo unitario", MoneyFormatter.formatCents(entry.unitCostCents)),
            ReportDetailRow("Vendidas", MoneyFormatter.formatCompact(entry.unitsSold)),
            ReportDetailRow("Ingreso", MoneyFormatter.formatCents(entry.revenueCents)),
            ReportDetailRow("Ganancia", MoneyFormatter.formatCents(entry.profitCents)),
            ReportDetailRow("Saldo", entry.remaining?.let { MoneyFormatter.formatCompact(it) } ?: "—"),
        )
        // Writing the pair in one assignment swaps title and rows together, so readers never see a
        // new title with old rows.
        rowsState.value = entry.productName to rows
    }
}
