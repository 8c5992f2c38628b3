/*
 * Matches key-down events against the shortcuts in list order and runs the first match's action.
 * The Boolean result tells the preview key handler whether the event was consumed.
 */
package com.brarolia.pos.core.shortcuts

import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.isAltPressed
import androidx.compose.ui.input.key.isCtrlPressed
import androidx.compose.ui.input.key.isShiftPressed
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type

/**
 * Checks a KeyEvent against a list of shortcuts.
 * Returns true if a matching enabled shortcut was triggered.
 */
internal class ShortcutDispatcher(
    private val shortcuts: List<KeyboardShortcut>
) : (KeyEvent) -> Boolean {
    override fun invoke(event: KeyEvent): Boolean {
        // Only key-down is handled, so one press fires a shortcut at most once.
        if (event.type != KeyEventType.KeyDown) return false
        return shortcuts.any { shortcut ->
            shortcut.enabled &&
                event.key == shortcut.key &&
                (!shortcut.ctrl || event.isCtrlPressed) &&
                (!shortcut.shift || event.isShiftPressed) &&
                (!shortcut.alt || event.isAltPressed) &&
                run {
                    // A modifier flag only requires that key to be held, so extra held modifiers
                    // still match. any stops at the first true, so only the earliest match fires.
                    shortcut.onTrigger()
                    true
                }
        }
    }
}
