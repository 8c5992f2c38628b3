package com.brarolia.pos.cashclose.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Visual style for a difference badge: background and foreground colors, an icon and a label.
 */
internal data class DifferenceStyle(
    val bg: Color,
    val fg: Color,
    val icon: ImageVector,
    val label: String
)
