package com.brarolia.pos.cashclose.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/** Todo lo variable de la tarjeta del sello. */
internal data class SealCardStyle(
    val icon: ImageVector,
    val background: Color,
    val foreground: Color,
    val title: String,
    val body: String,
)
