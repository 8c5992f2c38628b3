/*
 * Fills the detail view for one trend row. Invoking it titles the view with the row's period and
 * sends three labeled lines to setOutput with the shared state: sale count, total and average
 * ticket.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.shared.api.dto.SalesTrendRowDto

private class TrendRowLoader(
    private val row: SalesTrendRowDto,
    private val output: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    override fun invoke() {
        setOutput(
            output,
            row.period to listOf(
            ReportDetailRow("Ventas", row.salesCount.toString()),
            ReportDetailRow("Total", formatCents(row.totalCents)),
            ReportDetailRow("Ticket prom.", formatCents(row.avgTicketCents)),
        ),
        )
    }
}
