/*
 * Draws one shortage row into the caller's RowScope. AmountLabel gets the current stock and days
 * until stockout, a spacer follows, and a stock text sits at the end.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.shared.api.dto.ShortageRowDto

private class ShortageRowContent(private val row: ShortageRowDto) {
    @Composable
    operator fun invoke(scope: RowScope) { with(scope) {
        // AmountLabel gets both values exactly as they are in the row, with no null handling here.
        AmountLabel(row.currentStock, row.daysUntilStockout)
        Spacer(modifier = Modifier.weight(weight = 1f))
        // The current stock shows up again here, formatted with formatCompact and prefixed with
        // "stock ".
        Text(
            text = "stock ${MoneyFormatter.formatCompact(row.currentStock)}",
            color = AppPalette.steel,
            style = AppTypography.buttonTextStyle
        )
    } }
}
