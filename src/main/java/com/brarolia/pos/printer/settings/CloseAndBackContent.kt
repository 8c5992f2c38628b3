package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.c.a.a.a.a
import androidx.compose.c.a.b.p
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon

internal object CloseAndBackContent {
    /**
     * Untinted, so both icons take the surrounding content color, unlike the carbon-tinted back
     * icon in ActionButtonsContent.
     */
    val closeContent: @Composable () -> Unit = {
        Icon(
            p.a(Icons.Default),
            contentDescription = "Cerrar",
        )
    }
    val backContent: @Composable () -> Unit = {
        Icon(
            a.a(Icons.AutoMirrored.Filled),
            contentDescription = "Volver",
        )
    }
}
