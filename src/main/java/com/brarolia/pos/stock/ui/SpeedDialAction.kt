package com.brarolia.pos.stock.ui

import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Acción del speed dial.
 */
data class SpeedDialAction(
    val label: String,
    val icon: ImageVector,
    val onClick: () -> Unit,
    val danger: Boolean = false,
    val locked: Boolean = false,
)
