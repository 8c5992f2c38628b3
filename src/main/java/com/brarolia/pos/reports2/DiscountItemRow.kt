/*
 * Renders one discount promotion as a ranked summary card in a lazy list. Clicking it passes the
 * promotion name and four detail rows (applications, units, amount discounted, share of total) to
 * updateSelectedRange along with resultState.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppType
import com.brarolia.pos.reports.DiscountRow

@Composable
fun LazyItemScope.DiscountItemRow(
    index: Int,
    items: List<DiscountRow>,
    resultState: MutableState<Pair<String, List<ReportDetailRow>>>
) {
    // Throws IndexOutOfBoundsException when index falls outside items, so callers must pass an
    // index that is valid for this list.
    val row = items[index]
    // Keyed on row, so the click lambda survives recomposition and is rebuilt only when the row
    // value changes.
    val onClick = remember(row) {
        {
            updateSelectedRange(
                resultState,
                row.promoName to
                    listOf(
                        ReportDetailRow("# aplicaciones", row.applications.toString()),
                        ReportDetailRow("Unidades", MoneyFormatter.formatCentsTrimmed(row.units)),
                        ReportDetailRow("Descontado", MoneyFormatter.formatCents(row.discountCents)),
                        ReportDetailRow(
                            "% del total",
                            "${MoneyFormatter.formatDecimal(row.pctOfTotal, 1)}%"
                        )
                    )
            )
        }
    }
    // Rank is one-based, so index 0 shows 1. pctOfTotal is read as a percentage, so 25.0 gives a
    // bar fraction of 0.25 and the label 25.0%.
    SummaryCard(
        title = row.promoName,
        trailing = MoneyFormatter.formatCents(row.discountCents),
        leadingRank = index + 1,
        progressFraction = (row.pctOfTotal / 100.0).toFloat(),
        progressLabel = "${MoneyFormatter.formatDecimal(row.pctOfTotal, 1)}%",
        onClick = onClick
    ) {
        Text("${row.applications} aplic.", style = AppType.buttonText, color = AppPalette.steel)
        // The weighted spacer pushes the units text to the far end, opposite the application
        // count.
        Spacer(Modifier.weight(1f))
        Text(
            "${MoneyFormatter.formatCentsTrimmed(row.units)} u",
            style = AppType.buttonText,
            color = AppPalette.steel
        )
    }
}
