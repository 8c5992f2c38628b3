/*
 * Draws one purchase summary row as a card titled with the product name and valued by its total
 * cost in cents; a row-keyed click handler writes the shared rowState, and PurchaseSummaryContent
 * fills the body.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.PurchaseSummaryRowDto

class PurchaseSummaryRowContent(
    private val purchaseSummaryRows: List<PurchaseSummaryRowDto>,
    private val rowState: MutableState<Pair<String, List<ReportDetailRow>>?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val row = purchaseSummaryRows[index]
        // Keyed on row, so the handler is rebuilt only when the row object changes.
        val onClick = remember(row) {
            PurchaseSummaryEntries(row, rowState)
        }
        SummaryCard(
            title = row.productName,
            value = MoneyFormatter.formatCents(row.totalCostCents),
            onClick = onClick,
        ) {
            PurchaseSummaryContent(row)(this)
        }
    }
}
