/*
 * Renders a valuation card's subtitle with the SKU on the left and, pushed right by a weighted
 * spacer, the stock with its unit followed by the last cost.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.shared.api.dto.InventoryValuationRowDto

@Composable
internal fun RowScope.ValuationSubtitle(
    row: InventoryValuationRowDto
) {
    val myRow = row
    Text(
        text = myRow.sku ?: "—",
        style = AppTypography.buttonTextStyle,
        color = AppPalette.steel
    )
    Spacer(Modifier.weight(1f))
    // Same rule as the detail view: a non-positive lastCostCents prints an em dash, so a zero cost
    // yields the stock text, a middle dot, then an em dash.
    Text(
        text = "${formatCompact(myRow.currentStock)} ${myRow.baseUnit} · ${if (myRow.lastCostCents > 0) formatCents(myRow.lastCostCents) else "—"}",
        style = AppTypography.buttonTextStyle,
        color = AppPalette.steel
    )
}
