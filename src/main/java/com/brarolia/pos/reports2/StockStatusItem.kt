/*
 * Shows one stock-status row as a card with the product name and stock plus unit, whose tap runs
 * StockStatusEntryBuilder for that row.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.shared.api.dto.StockStatusRowDto

@Composable
fun LazyItemScope.StockStatusItem(
    items: List<StockStatusRowDto>,
    index: Int,
    sink: MutableState<Pair<String, List<ReportDetailRow>>?>
) {
    val dto = items[index]
    SummaryCard(
        title = dto.productName,
        topRightValue = "${formatCompact(dto.currentStock)} ${dto.baseUnit}",
        onClick = remember(dto) {
            StockStatusEntryBuilder(dto, sink)
        },
        subtitle = { StockStatusSubtitle(dto) }
    )
}
