/*
 * Draws one SummaryCard per inventory valuation row in a lazy list. Estimated rows get a trailing
 * " ~" on the product name, and the value shows the valuation formatted from cents.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.InventoryValuationRowDto

class InventoryValuationRowItem(
    private val rows: List<InventoryValuationRowDto>,
    private val sharedState: MutableState<Any?>,
) : (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(indexParam: LazyItemScope, index: Int) {
        val row = rows[index]
        // The click handler is rebuilt only when the row object changes, so recompositions with
        // the same row keep one ValuationEntryBuilder bound to the shared state.
        val onClick = remember(row) { ValuationEntryBuilder(row, sharedState) }
        SummaryCard(
            label = row.productName + if (row.estimated) " ~" else "",
            value = MoneyFormatter.formatCents(row.valuationCents),
            onCtaClick = onClick,
            subtitle = ValuationSubtitle(row = row),
        )
    }
}
