/*
 * A stored composable that shows the shared MessageBanner with a fixed "No se pudo imprimir"
 * message, the print icon and Danger severity.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.Icons
import com.brarolia.pos.core.ui.components.MessageBanner
import com.brarolia.pos.core.ui.components.Severity

internal object PrintErrorContent {
    val instance: @Composable () -> Unit = {
        MessageBanner(
            message = "No se pudo imprimir",
            icon = Icons.Default.Print,
            severity = Severity.Danger,
        )
    }
}
