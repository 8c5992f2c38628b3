/*
 * Draws one ranked group of a lazy list as a summary card whose position in items becomes its
 * rank, with a header showing product count and margin and a detail lambda that reports the
 * group's figures through onReady.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.reports.GroupProfitRow

/**
 * Renders a single ranked row with its product count and margin. Tapping the card hands the row's label
 * and its detail lines (products, revenue, cost, profit, margin) to [onReady].
 */
class RankedRowContent(private val items: List<GroupProfitRow>,
 private val onReady: (Pair<String, List<ReportDetailRow>>) -> Unit) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        val summary = items[index]
        // rank is index plus one, so the item at index 0 shows rank 1; the detail lambda draws
        // nothing itself and only forwards the label with five labeled rows to onReady when
        // SummaryCard invokes it.
        SummaryCard(summary.label, MoneyFormatter.formatCents(summary.profitCents),  profitFraction = toDisplayValue(summary.profitCents), rank = index+1,
            detailContent =
                {
                    onReady(
                        Pair<String, List<ReportDetailRow>>(
                            summary.label, listOf<ReportDetailRow>(
                                ReportDetailRow("Productos", summary.productCount.toString()),
                                ReportDetailRow("Ingreso", MoneyFormatter.formatCents(summary.revenueCents)),
                                ReportDetailRow("Costo", MoneyFormatter.formatCents(summary.costCents)),
                                ReportDetailRow("Ganancia", MoneyFormatter.formatCents(summary.profitCents)),
                                ReportDetailRow("Margen", MoneyFormatter.formatDecimal(summary.marginPct, 1) + "%")
                            )
                        )
                    )
                }
        ) {
                // The count and margin texts are built the same way as their detail rows, so the
                // header and the details show identical strings.
                Text(summary.productCount.toString() + " productos", style = AppTypography.getButtonTextStyle(), color = AppPalette
                    .Steel)
                // A weighted spacer takes all free space between the two texts, pushing the margin
                // to the far end of the header.
                Spacer(Modifier.weight(1f))
                Text("Margen " + MoneyFormatter.formatDecimal(summary.marginPct, 1) + "%", style = AppTypography.getButtonTextStyle(),  color  = AppPalette.Steel)

            }}
}
