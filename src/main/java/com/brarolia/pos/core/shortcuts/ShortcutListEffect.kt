package com.brarolia.pos.core.shortcuts

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.key.onPreviewKeyEvent

/**
 * Returns a Modifier that dispatches key events to the given keyboard shortcuts.
 */
@Composable
fun registerShortcuts(shortcuts: Array<KeyboardShortcut>): Modifier {
    // Keyed on the list contents, since arrays compare by identity; an equal new array reuses the
    // remembered list.
    val shortcutList = remember(shortcuts.toList()) { shortcuts.toList() }
    return Modifier.onPreviewKeyEvent(ShortcutDispatcher(shortcutList))
}
