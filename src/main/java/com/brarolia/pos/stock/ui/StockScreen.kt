package com.brarolia.pos.stock.ui

import androidx.compose.ui.unit.dp

/**
 * Dp, not pixels, so the card keeps its physical size across screen densities.
 */
private val CardWidth = 88.0f.dp
