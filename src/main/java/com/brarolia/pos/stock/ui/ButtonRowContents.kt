/*
 * Provides two icon lambdas for a button row. Both draw the same steel-tinted search icon with a
 * null content description, so accessibility services treat both as decorative.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

internal object ButtonRowContents {

    val primaryButtonContent: @Composable () -> Unit = { renderPrimaryButton() }
    val secondaryButtonContent: @Composable () -> Unit = { renderSecondaryButton() }

    @Composable private fun renderPrimaryButton() {
        Icon(Icons.Default.Search, null, tint = PosPalette.steel)
    }

    @Composable private fun renderSecondaryButton() {
        Icon(Icons.Default.Search, null, tint = PosPalette.steel)
    }
}
