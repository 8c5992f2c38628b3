/*
 * Bundles eight Compose text styles (headings, body sizes and mono variants) into one data-class
 * value.
 */
package com.brarolia.pos.core.theme

import androidx.compose.ui.text.TextStyle

data class EnaroTypeSet(
    val h1: TextStyle,
    val h2: TextStyle,
    val h3: TextStyle,
    val body: TextStyle,
    val bodySmall: TextStyle,
    val monoData: TextStyle,
    val monoSmall: TextStyle,
    val monoLarge: TextStyle,
)
