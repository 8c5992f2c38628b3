/*
 * Provides a shared composable that draws a 20 dp close icon in steel tint, labelled "Cerrar".
 */
package com.brarolia.pos.audit.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

internal object CloseButtonComposables {
    /**
     * Held in an object, so every caller reuses this single lambda instance.
     */
    val closeButtonLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Close, "Cerrar", modifier = Modifier.size(20.dp), tint = PosPalette.steel)
    }
}
