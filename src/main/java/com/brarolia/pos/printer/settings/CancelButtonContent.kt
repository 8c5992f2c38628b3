/*
 * Two RowScope button-content lambdas that render identical "Cancelar" text.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.Composable
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text

internal object CancelButtonContent {
    val content: @Composable (RowScope.() -> Unit) = { Text("Cancelar") }
    /**
     * Same output as content, kept as a separate instance.
     */
    val cancelContentAlt: @Composable (RowScope.() -> Unit) = { Text("Cancelar") }
}
