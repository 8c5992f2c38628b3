/*
 * Lays out the subtitle line of a movement-summary card: a direction badge on the left and the
 * movement count pushed to the right edge.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.shared.api.dto.InventoryMovementSummaryRowDto

@Composable
internal fun RowScope.MovementSummarySubtitle(
    row: InventoryMovementSummaryRowDto
) {
    val myRow = row
    // Direction "IN" gets the neutral tint and every other value the danger tint, so tint and the
    // Entrada/Salida label always agree.
    val tint = if (myRow.direction == "IN") StockColors.neutralColor else StockColors.dangerColor
    HighlightBadge(if (myRow.direction == "IN") "Entrada" else "Salida", tint)
    Spacer(Modifier.weight(1f))
    Text(
        text = "${myRow.totalMovements} movimientos",
        style = AppTypography.buttonTextStyle,
        color = AppPalette.steel
    )
}
