/*
 * Renders a purchase-versus-sales row as a card whose value is the row's difference in compact
 * money form, with PurchaseVsSalesContent drawing the body.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.PurchaseVsSalesRowDto

class PurchaseVsSalesRowContent(
    private val purchaseVsSalesRows: List<PurchaseVsSalesRowDto>,
    private val rowState: MutableState<Pair<String, List<ReportDetailRow>>?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val row = purchaseVsSalesRows[index]
        // Keying on row keeps one handler across recompositions and replaces it when a different
        // row lands at this index.
        val onClick = remember(row) {
            PurchaseVsSalesEntries(row, rowState)
        }
        SummaryCard(
            title = row.productName,
            value = MoneyFormatter.formatCompact(row.difference),
            onClick = onClick,
        ) {
            PurchaseVsSalesContent(row)(this)
        }
    }
}
