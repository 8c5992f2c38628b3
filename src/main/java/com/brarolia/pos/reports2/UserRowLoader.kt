/*
 * Fills the detail view for one user row. Invoking it titles the view with the user name and sends
 * four labeled lines to setOutput with the shared state.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.shared.api.dto.SalesByUserRowDto

private class UserRowLoader(
    private val row: SalesByUserRowDto,
    private val output: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    override fun invoke() {
        // A null top product falls back to an em dash, and only that line sets multiline to false.
        setOutput(
            output,
            row.userName to listOf(
            ReportDetailRow("Ventas", row.salesCount.toString()),
            ReportDetailRow("Total", formatCents(row.totalCents)),
            ReportDetailRow("Ticket prom.", formatCents(row.avgTicketCents)),
            ReportDetailRow("Producto top", row.topProduct ?: "—", multiline = false),
        ),
        )
    }
}
