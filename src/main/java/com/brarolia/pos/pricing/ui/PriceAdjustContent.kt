/*
 * Provides a RowScope composable lambda that shows a fixed caption, so it can fill a row-shaped
 * slot.
 */
package com.brarolia.pos.pricing.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography

internal object PriceAdjustContent {
    val priceAdjustContent: @Composable RowScope.() -> Unit = { PriceAdjustBody() }

    @Composable
    private fun RowScope.PriceAdjustBody() {
        // The explicit color takes precedence over any color the caption style carries.
        Text(
            "Ajustar precio de venta",
            color = AppPalette.Primary,
            style = AppTypography.captionTextStyle,
        )
    }
}
