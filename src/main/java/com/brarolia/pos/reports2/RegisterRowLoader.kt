/*
 * Fills the detail view for one register row. Invoking it titles the view with the register id and
 * sends six labeled lines to setOutput with the shared state: branch, sale count, total, cash,
 * card and transfer.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.shared.api.dto.SalesByRegisterRowDto

/**
 * When hideAmounts is true, the cash, card and transfer lines show an em dash instead of amounts,
 * but the total still shows.
 */
private class RegisterRowLoader(
    private val row: SalesByRegisterRowDto,
    private val hideAmounts: Boolean,
    private val output: MutableState<Pair<String, List<ReportDetailRow>>?>,
) : () -> Unit {
    override fun invoke() {
        setOutput(
            output,
            row.registerId to listOf(
                ReportDetailRow("Sucursal", row.branchId, multiline = false),
                ReportDetailRow("Ventas", row.salesCount.toString()),
                ReportDetailRow("Total", formatCents(row.totalCents)),
                ReportDetailRow("Efectivo", if (hideAmounts) "—" else formatCents(row.cashTotalCents)),
                ReportDetailRow("Tarjeta", if (hideAmounts) "—" else formatCents(row.cardTotalCents)),
                ReportDetailRow(
                    "Transfer.",
                    if (hideAmounts) "—" else formatCents(row.transferTotalCents),
                ),
            ),
        )
    }
}
