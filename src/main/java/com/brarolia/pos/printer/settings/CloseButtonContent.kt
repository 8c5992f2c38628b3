/*
 * A single icon-only slot lambda that shows the close icon with a "Cerrar" description, for button
 * slots that take plain composable content.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon

internal object CloseButtonContent {
    val content: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Cerrar",
        )
    }
}
