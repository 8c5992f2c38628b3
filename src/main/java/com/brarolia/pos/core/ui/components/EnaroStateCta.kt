package com.brarolia.pos.core.ui.components

/**
 * Label and click handler for one action button in StatusBanner.
 */
data class EnaroStateCta(
    val label: String,
    val onClick: () -> Unit
)
