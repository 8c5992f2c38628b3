package com.brarolia.pos.core.ui.components

/**
 * Label and click handler for one action button in render.
 */
data class EnaroStateCta(
    val text: String,
    val onClick: () -> Unit
)
