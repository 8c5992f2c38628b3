/*
 * Supplies a reusable close icon as a composable lambda for other components' slot content, tinted
 * steel and labelled "Cerrar" for accessibility.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette

object CloseButton {
    val content: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = "Cerrar",
            tint = EnaroPalette.Steel,
        )
    }
}
