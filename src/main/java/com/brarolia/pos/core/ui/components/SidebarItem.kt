/*
 * Describes one sidebar entry with an id, label, icon and optional integer badge.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

data class SidebarItem(
    val id: String,
    val label: String,
    val icon: ImageVector,
    val badge: Int? = null,
)
