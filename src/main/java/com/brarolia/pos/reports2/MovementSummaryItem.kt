/*
 * Shows one movement-summary row as a card whose tap hands the row and shared sink to
 * MovementSummaryEntryBuilder.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.shared.api.dto.InventoryMovementSummaryRowDto

@Composable
fun LazyItemScope.MovementSummaryItem(
    items: List<InventoryMovementSummaryRowDto>,
    index: Int,
    sink: MutableState<Pair<String, List<ReportDetailRow>>?>
) {
    val dto = items[index]
    SummaryCard(
        title = dto.movementType,
        topRightValue = formatCompact(dto.totalQuantity),
        onClick = remember(dto) {
            MovementSummaryEntryBuilder(dto, sink)
        },
        subtitle = { MovementSummarySubtitle(dto) }
    )
}
