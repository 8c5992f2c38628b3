/*
 * Holds one shared composable that draws a close icon, described as "Cerrar" for accessibility and
 * tinted with the palette's Carbon color.
 */
package com.brarolia.pos.roles.ui

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as PosColors

internal object CloseButtonComposables {

    val closeButtonLambda: @Composable () -> Unit = {
        Icon(Icons.Default.Close, contentDescription = "Cerrar", tint = PosColors.Carbon)
    }
}
