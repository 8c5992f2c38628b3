/*
 * Renders a shortage row as a card whose subtitle is the suggested order quantity prefixed with
 * "+"; unlike the other row cards, its click handler writes an ExpandedReportsRow2 state.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.shared.api.dto.ShortageRowDto

class ShortageRowContent2(
    private val shortageRows: List<ShortageRowDto>,
    private val rowState: MutableState<ExpandedReportsRow2?>,
) {
    @Composable
    operator fun invoke(item: LazyItemScope, index: Int) {
        // An index outside shortageRows throws, so the list's item count must match this list's
        // size.
        val row = shortageRows[index]
        val onClick = remember(row) {
            ShortageRowEntries(row, rowState)
        }
        SummaryCard(
            title = row.productName,
            subtitle = "+${MoneyFormatter.formatCentsTrimmed(row.suggestedOrderQuantity)}",
            onClick = onClick,
        ) {
            ShortageRowContent(row)
        }
    }
}
