/*
 * Renders one inventory turnover row of a lazy list as a summary card: the row is picked by index,
 * its click handler is built per row and writes the shared rowState, and InventoryTurnoverContent
 * draws the card body.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.InventoryTurnoverRowDto

class InventoryTurnoverRowContent(
    private val inventoryTurnoverRows: List<InventoryTurnoverRowDto>,
    private val rowState: MutableState<Pair<String, List<ReportDetailRow>>?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        val row = inventoryTurnoverRows[index]
        val onClick = remember(row) {
            InventoryTurnoverEntries(row, rowState)
        }
        // Infinite or NaN rates show "∞"; finite ones are formatted and get an "x" suffix.
        SummaryCard(
            title = row.productName,
            value = if (!row.turnoverRate.isFinite()) "∞" else "${MoneyFormatter.formatDecimal(row.turnoverRate, 1)}x",
            onClick = onClick,
        ) {
            InventoryTurnoverContent(row)(this)
        }
    }
}
