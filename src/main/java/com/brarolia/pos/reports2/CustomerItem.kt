/*
 * Builds one clickable customer card in which SummaryCard shows the name and the formatted total.
 * Beneath them a row shows the phone, an active or inactive badge, and the purchase count, which a
 * weight-1 spacer pushes to the far end. A tap passes onOpen the name as title together with six
 * detail rows, and a missing phone or last-purchase value shows as "—" in both places.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.feature.reports.components.StatusBadge as HighlightBadge
import com.brarolia.pos.reports.CustomerRow

/** One customer card of the customers report; a tap hands its title and detail lines to [onOpen]. */
@Composable
fun CustomerItem(row: CustomerRow, onOpen: (Pair<String, List<ReportDetailRow>>) -> Unit) {
    // The detail list is built only inside the click lambda, so nothing is allocated until a tap.
    // The last purchase is cut to its first ten characters, and a shorter string is kept whole.
    // Only the Estado row passes a third argument, false. The badge uses StockColors.NeutralColor
    // when the customer is active and steel otherwise.
    SummaryCard(
        title = row.name,
        value = MoneyFormatter.formatCents(row.totalCents),
        onClick = {
            onOpen(
                Pair(
                    row.name,
                    listOf(
                        ReportDetailRow("Teléfono", row.phone ?: "—"),
                        ReportDetailRow("# compras", row.purchaseCount.toString()),
                        ReportDetailRow("Total", MoneyFormatter.formatCents(row.totalCents)),
                        ReportDetailRow("Ticket prom.", MoneyFormatter.formatCents(row.ticketAvgCents)),
                        ReportDetailRow("Última compra", row.lastPurchaseAt?.take(10) ?: "—"),
                        ReportDetailRow("Estado", if (row.active) "Activo" else "Inactivo", false),
                    )
                )
            )
        },
        leadingVisual = {
            Text(
                text = row.phone ?: "—",
                style = AppTypography.body,
                color = AppPalette.steel
            )
            HighlightBadge(
                text = if (row.active) "Activo" else "Inactivo",
                color = if (row.active) StockColors.NeutralColor else AppPalette.steel
            )
            Spacer(modifier = Modifier.weight(1f))
            Text(
                text = "${row.purchaseCount} compras",
                style = AppTypography.body,
                color = AppPalette.steel
            )
        }
    )
}
