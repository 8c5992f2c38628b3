package com.brarolia.pos.stock.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Estilo visual de un nivel de existencias.
 */
private data class StockVisual(
    val container: Color,
    val accent: Color?,
    val emphasis: Color,
    val leadIcon: ImageVector,
    val isOut: Boolean,
)
