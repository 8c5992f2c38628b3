/*
 * Groups a tint color, background color and icon into one value.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

internal data class MovementVisual(
    val tint: Color,
    val bg: Color,
    val icon: ImageVector,
)
