/*
 * One key binding: its key, the modifiers it requires, whether it is active, and its action.
 */
package com.brarolia.pos.core.shortcuts

import androidx.compose.ui.input.key.Key

data class KeyboardShortcut(
    val key: Key,
    val ctrl: Boolean = false,
    val shift: Boolean = false,
    val alt: Boolean = false,
    val enabled: Boolean = true,
    val onTrigger: () -> Unit
)
