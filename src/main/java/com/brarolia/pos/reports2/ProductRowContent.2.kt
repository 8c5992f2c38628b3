/*
 * Draws one allocation row of a lazy list as a summary card whose header and detail sections both
 * read that same row.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.reports.AllocationDetailRow

/**
 * Renders a single product row: its name, marked with " ~" when [AllocationDetailRow.estimated] is set,
 * plus its profit.
 */
class ProductRowContent(
    private val items: List<AllocationDetailRow>,
    private val handler: MutableState<ReportDetail?>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // index is supplied by the lazy list and must lie within items, or the lookup throws.
        val row = items[index]
        // The formatted profit text and profitFraction both come from the same profitCents, and
        // handler reaches only the detail rows.
        SummaryCard(
            row.productName + if (row.estimated) " ~" else "",
            MoneyFormatter.formatCents(row.profitCents),

            profitFraction = toDisplayValue(row.profitCents),
            detailContent = { SaleDetailRows(row, handler) },

        ) {
            SaleHeaderContent(row)
        }
    }
}
