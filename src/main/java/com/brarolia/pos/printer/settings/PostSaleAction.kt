/*
 * Holds one action's label, icon, enabled and loading flags, optional shortcut text and click
 * callback.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.ui.graphics.vector.ImageVector

internal data class PostSaleAction(
    val label: String,
    val icon: ImageVector,
    val enabled: Boolean,
    val loading: Boolean,
    val shortcut: String? = null,
    val onClick: () -> Unit,
)
