/*
 * Draws a comparison row's value line: period A's amount at the start, then the caller's label and
 * the unsigned percentage change at the end.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.features.reports.model.ComparisonRow
import kotlin.math.abs

internal class DeltaLabel(
    private val report: ComparisonRow,
    private val label: String,
    private val color: Color,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        with(scope) {
            Text(
                text = "A ${MoneyFormatter.formatCents(report.valueACents)}",
                color = AppPalette.steel,
                style = AppTypography.buttonTextStyle,
            )
            // The weighted spacer takes all leftover width so the percentage sits at the row's
            // end; weight exists only in RowScope, hence with(scope).
            Spacer(Modifier.weight(1f))
            Text(
                text = "$label ${MoneyFormatter.formatDecimal(abs(report.changePercent), 1)}%",
                color = color,
                style = AppTypography.buttonTextStyle,
            )
        }
    }
}
