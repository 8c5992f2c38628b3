/*
 * Supplies four icon lambdas for dialog buttons, each wrapping one private renderer: a search
 * icon, two close icons announced as Limpiar and Cancelar, and an 18dp print icon.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

internal object DialogButtonContents {

    val clearButtonContent: @Composable () -> Unit = { renderClearButton() }
    val cancelButtonContent: @Composable () -> Unit = { renderCancelButton() }
    val iconButtonContent: @Composable () -> Unit = { renderIconButton() }
    val closeButtonContent: @Composable () -> Unit = { renderCloseButton() }

    @Composable private fun renderClearButton() {
        Icon(Icons.Default.Search, null, tint = PosPalette.steel)
    }

    @Composable private fun renderCancelButton() {
        Icon(Icons.Default.Close, "Limpiar", tint = PosPalette.steel)
    }

    @Composable private fun renderIconButton() {
        // Uses the carbon tint, unlike the steel tint of the two icons above.
        Icon(Icons.Default.Close, "Cancelar", tint = PosPalette.carbon)
    }

    @Composable private fun renderCloseButton() {
        // No tint is given, so the icon takes the surrounding content color, and only this icon
        // gets an explicit 18dp size.
        Icon(Icons.Default.Print, null, modifier = Modifier.size(18.dp))
    }
}
