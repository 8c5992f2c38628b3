package com.brarolia.pos.core.theme

import androidx.compose.e.w.aa

/**
 * Eight text styles as plain values, so copy() swaps one and keeps the rest.
 */
data class EnaroTypeSet(
    val h1: aa,
    val h2: aa,
    val h3: aa,
    val body: aa,
    val bodySmall: aa,
    val monoData: aa,
    val monoSmall: aa,
    val monoLarge: aa,
)
