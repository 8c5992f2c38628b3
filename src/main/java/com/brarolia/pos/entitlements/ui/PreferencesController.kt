/*
 * Keeps two display preferences in Preferences and mirrors them in a StateFlow, so the UI can
 * observe them. Each setter writes to storage and then updates the flow.
 */
package com.brarolia.pos.entitlements.ui

import com.brarolia.pos.settings.Preferences
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Plain preference toggles backed by [Preferences]. */
class PreferencesController(private val settings: Preferences) {

    data class State(val compactMode: Boolean = false, val shortcutHelpEnabled: Boolean = true)

    /**
     * The stored values are read once, when the controller is built. Changes made to Preferences
     * outside this class do not reach the flow.
     */
    private val stateFlow = MutableStateFlow(
        State(settings.isCompactMode(), settings.isShortcutHelpEnabled()),
    )
    val state: StateFlow<State> = stateFlow.asStateFlow()

    /**
     * Storage is written before the state, so observers only see a value that has already been
     * saved.
     */
    fun setCompactMode(value: Boolean) {
        settings.setCompactMode(value); stateFlow.value = stateFlow.value.copy(compactMode = value)
    }

    fun setShortcutHelpEnabled(value: Boolean) {
        settings.setShortcutHelpEnabled(value); stateFlow.value = stateFlow.value.copy(shortcutHelpEnabled = value)
    }
}
