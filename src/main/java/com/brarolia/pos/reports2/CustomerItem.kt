package com.brarolia.pos.reports2

import androidx.compose.b.d.Spacer
import androidx.compose.b.e.LazyItemScope
import androidx.compose.d.Composer
import androidx.compose.d.MutableState
import androidx.compose.e.Modifier
import androidx.compose.material3.Text
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.reports.CustomerRow

class CustomerItem(
    private val items: List<CustomerRow>,
    private val target: MutableState<Pair<String, List<ReportDetailRow>>?>
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        LazyColumn: LazyItemScope,
        i: Int,
        composer: Composer,
        i1: Int
    ) {
        var i1 = i1
        // Flags for the scope argument are filled in only when the caller left them at 0: 4 means
        // changed, 2 means unchanged.
        if (i1 and 6 == 0) {
            i1 =
                i1 or if (composer.changed(LazyColumn)) 4 else 2
        }
        // Same rule for the index: 32 means changed, 16 means unchanged.
        if (i1 and 48 == 0) {
            i1 = i1 or if (composer.changed(i)) 32 else 16
        }
        // The masked flags equal 146 only with unchanged scope (2) and index (16) plus bit 128 set
        // and bit 1 clear; only then may the row body be skipped.
        if (!composer.shouldExecute(i1 and 147 != 146, i1 and 1)) {
            composer.n()
            return
        }
        // Throws if i is outside the list.
        val row = items[i]
        // The detail list repeats the row values. A null phone or last purchase shows "—", and
        // take(10) keeps at most the first ten characters of the purchase time.
        ReportComposables.SummaryCard(
            title = row.name,
            subtitle = MoneyFormatter.formatCents(row.totalCents),
            onClick = {
                CustomerReportScreen.setCustomerSummary(
                    target,
                    Pair(
                        row.name,
                        listOf(
                            ReportDetailRow("Teléfono", row.phone ?: "—"),
                            ReportDetailRow("# compras", row.purchaseCount.toString()),
                            ReportDetailRow("Total", MoneyFormatter.formatCents(row.totalCents)),
                            ReportDetailRow("Ticket prom.", MoneyFormatter.formatCents(row.ticketAvgCents)),
                            ReportDetailRow("Última compra", row.lastPurchaseAt?.take(10) ?: "—"),
                            ReportDetailRow("Estado", if (row.isActive) "Activo" else "Inactivo", false),
                        )
                    )
                )
            },
            footer = {
                Text(
                    text = row.phone ?: "—",
                    style = AppTypography.body,
                    color = AppPalette.steel
                )
                HighlightBadge(
                    text = if (row.isActive) "Activo" else "Inactivo",
                    backgroundColor = if (row.isActive) StockColors.neutralColor else AppPalette.steel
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
}
