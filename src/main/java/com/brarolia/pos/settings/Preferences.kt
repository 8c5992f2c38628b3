package com.brarolia.pos.settings

/**
 * UI preferences persisted on this device.
 *
 * - [isCompactMode] — whether the compact UI mode is on.
 * - [isShortcutHelpEnabled] — whether shortcut help is enabled.
 */
interface Preferences {
    /**
     * Each getter returns the implementation's default until its setter has been called.
     */
    fun isCompactMode(): Boolean
    fun setCompactMode(value: Boolean)
    fun isShortcutHelpEnabled(): Boolean
    fun setShortcutHelpEnabled(value: Boolean)
}
