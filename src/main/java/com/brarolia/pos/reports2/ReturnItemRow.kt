/*
 * Draws one returned-product entry of a lazy list as a summary card and, on tap, publishes its
 * details. The row object holds the whole list and a shared mutable state. Each invocation picks
 * the item by index, formats money and percentages with MoneyFormatter, and builds the card. A
 * click stores the product name, paired with five label and value rows, in that state through
 * setSummary.
 */
package com.brarolia.pos.reports2

import androidx.compose.runtime.MutableState
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.foundation.layout.Spacer
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.reports.ReturnProductRow

class ReturnItemRow(
    private val items: List<ReturnProductRow>,
    private val collector: MutableState<Pair<String, List<ReportDetailRow>>?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // index must lie within items, or the list access throws.
        val item = items[index]
        // The rank is 1-based and the bar share is pctOfTotal as a fraction. At index 0 with
        // pctOfTotal 25.0, the card shows rank 1, a share of 0.25 and a label built from 25.0 to
        // one decimal. A missing sku shows as an em dash.
        SummaryCard(
            title = item.productName,
            value = MoneyFormatter.formatCents(item.refundCents),
            index = index + 1,
            shareOfMax = (item.pctOfTotal / 100.0).toFloat(),
            rankLabel = "${MoneyFormatter.formatDecimal(item.pctOfTotal, 1)}%",
            onClick = {
                setSummary(collector, item.productName to listOf(
                    ReportDetailRow("SKU", item.sku ?: "—"),
                    ReportDetailRow("# devoluciones", "${item.returnCount}"),
                    ReportDetailRow("Unidades", MoneyFormatter.formatCompact(item.units)),
                    ReportDetailRow("Reembolsado", MoneyFormatter.formatCents(item.refundCents)),
                    ReportDetailRow("% del total", "${MoneyFormatter.formatDecimal(item.pctOfTotal, 1)}%"),
                ))
            },
            secondaryContent = {
                Text(
                    text = item.sku ?: "—",
                    color = EnaroPalette.Steel,
                    style = AppTypography.getButtonTextStyle(),
                )
                Spacer(modifier = Modifier.weight(1f))
                Text(
                    text = "${item.returnCount} dev · ${MoneyFormatter.formatCompact(item.units)} u",
                    color = EnaroPalette.Steel,
                    style = AppTypography.getButtonTextStyle(),
                )
            }
        )
    }
}
