/*
 * Measures the width given to the content and publishes a width class and a drawer flag for it.
 * Below 600 dp is Compact, below 840 dp is Medium, and anything else is Expanded, so 700 dp gives
 * Medium and exactly 840 dp gives Expanded. Outside any provider, screens see Expanded with
 * widthDp 1280.
 */
package com.brarolia.pos.core.windowsize

import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.LocalDrawerEnabled

val LocalWindowSizeClass = compositionLocalOf {
    WindowSizeClass(WindowWidthClass.Expanded, 1280)
}

private val CompactMaxWidth = 600.dp
private val MediumMaxWidth = 840.dp

@Composable
fun WindowSizeProvider(content: @Composable () -> Unit) {
    BoxWithConstraints(modifier = Modifier.fillMaxSize()) {
        val widthClass = when {
            maxWidth < CompactMaxWidth -> WindowWidthClass.Compact
            maxWidth < MediumMaxWidth -> WindowWidthClass.Medium
            else -> WindowWidthClass.Expanded
        }
        // widthDp drops the fraction, so 599.5 dp gives Compact with widthDp 599, since the class
        // compares the unrounded maxWidth.
        val sizeClass = WindowSizeClass(
            width = widthClass,
            widthDp = maxWidth.value.toInt(),
        )

        // Compact windows never use the drawer; wider ones keep the enclosing setting.
        val drawerEnabled = if (widthClass == WindowWidthClass.Compact) false else LocalDrawerEnabled.current
        CompositionLocalProvider(
            LocalWindowSizeClass provides sizeClass,
            LocalDrawerEnabled provides drawerEnabled,
        ) {
            content()
        }
    }
}
