/*
 * Picks the icon size from the nearest drawer flag: 20 when enabled, else 24.
 */
package com.brarolia.pos.core.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.ReadOnlyComposable

object IconSizes {
    @Composable
    @ReadOnlyComposable
    fun getIconSize(): Int = if (LocalDrawerEnabled.current) 20 else 24
}
