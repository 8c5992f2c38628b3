/*
 * One RowScope slot lambda that renders the "Entendido" acknowledgment label.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

internal object OkButtonContent {
    val instance: @Composable (RowScope.() -> Unit) = { Text("Entendido") }
}
