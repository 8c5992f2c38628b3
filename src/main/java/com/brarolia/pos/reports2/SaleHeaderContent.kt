/*
 * Builds a sale card's header row, with the first ten characters of consumedAt at the left and the
 * origin at the right, in the button text style and steel color.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.reports.AllocationDetailRow

/**
 * Returns a RowScope lambda for the caller's Row to run. The weighted spacer fills the leftover
 * width between the two texts.
 */
internal fun SaleHeaderContent(
    item: AllocationDetailRow,
): @Composable RowScope.() -> Unit = {
    Text(
        text = item.consumedAt.take(10),
        style = AppTypography.buttonTextStyle,
        color = AppPalette.Steel,
    )
    Spacer(Modifier.weight(1f))
    Text(
        text = item.origin,
        style = AppTypography.buttonTextStyle,
        color = AppPalette.Steel,
    )
}
