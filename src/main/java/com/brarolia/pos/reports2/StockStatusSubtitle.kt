/*
 * Draws a stock-status card's subtitle: SKU and status badge grouped on the left, the minimum
 * stock on the right, each falling back to an em dash when absent.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.shared.api.dto.StockStatusRowDto

@Composable
internal fun RowScope.StockStatusSubtitle(
    row: StockStatusRowDto
) {
    val myRow = row
    // SKU
    Text(
        text = myRow.sku ?: "—",
        style = AppTypography.buttonTextStyle,
        color = AppPalette.steel
    )
    // Status badge
    StatusBadge(myRow.status)
    // The weighted Spacer takes all leftover width in the row, which is what pushes the
    // minimum-stock text to the far right.
    Spacer(Modifier.weight(1f))
    Text(
        text = "mín ${myRow.minimumStock?.let { formatCompact(it) } ?: "—"}",
        style = AppTypography.buttonTextStyle,
        color = AppPalette.steel
    )
}
