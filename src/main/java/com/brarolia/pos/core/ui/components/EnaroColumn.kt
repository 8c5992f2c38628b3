/*
 * Describes one table column over rows of type T: header text, a weight, an optional fixed width,
 * alignment, two style flags, and a per-row cell renderer.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.unit.Dp

data class EnaroColumn<T>(
    val header: String,
    val weight: Float = 1f,
    val width: Dp? = null,
    val alignment: Alignment.Horizontal = Alignment.Start,
    val isMono: Boolean = false,
    val isPrimary: Boolean = false,
    val content: @Composable (T) -> Unit
)
