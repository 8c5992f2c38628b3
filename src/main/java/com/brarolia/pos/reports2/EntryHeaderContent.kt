/*
 * Builds a lot card's header row, with the lot's origin at the left and its entry date at the
 * right, both in the button text style and steel color.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.reports.LotProfitRow

/**
 * Returns a RowScope lambda for the caller's Row to run. The weighted spacer takes the leftover
 * width, which pushes the date to the row's end. A null entry date shows as a dash.
 */
internal fun EntryHeaderContent(
    entry: LotProfitRow,
): @Composable RowScope.() -> Unit = {
    Text(
        text = entry.origin,
        style = AppTypography.buttonTextStyle,
        color = AppPalette.Steel,
    )
    Spacer(Modifier.weight(1f))
    Text(
        text = "Entrada ${entry.entryDate ?: "—"}",
        style = AppTypography.buttonTextStyle,
        color = AppPalette.Steel,
    )
}
