/*
 * Icon-only slot lambdas for close and back buttons, with Spanish content descriptions and the
 * Icon's default tint.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.Icons
import androidx.compose.material3.Icon

internal object CloseAndBackContent {
    val closeContent: @Composable () -> Unit = {
        Icon(
            Icons.Default.Close,
            contentDescription = "Cerrar",
        )
    }
    /**
     * The auto-mirrored arrow flips in right-to-left layouts, so it keeps pointing backward.
     */
    val backContent: @Composable () -> Unit = {
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Volver",
        )
    }
}
