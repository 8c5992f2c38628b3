/*
 * Keeps the fixed slot contents of a date picker as composable lambdas built once: a calendar
 * icon, Spanish accept and cancel labels, and a menu icon.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette

object DatePickerContent {
    val datePickerContent: @Composable () -> Unit = { Icon(Icons.Default.DateRange, "Elegir fecha", tint = PosPalette.Steel) }
    /**
     * The RowScope receiver matches the row-shaped content slot of Material3 buttons, so these
     * lambdas can be passed in directly.
     */
    val acceptButtonContent: @Composable RowScope.() -> Unit = { Text("Aceptar") }
    val cancelButtonContent: @Composable RowScope.() -> Unit = { Text("Cancelar") }
    val datePickerIconContent: @Composable () -> Unit = { Icon(Icons.Default.MoreVert, null, tint = PosPalette.Primary) }
}
