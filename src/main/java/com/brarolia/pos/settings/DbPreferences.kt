/*
 * Stores the two UI flags as strings in the database's key/value metadata table, with one key per
 * flag shared by its getter and setter. Reads fall back to a per-flag default when no row exists:
 * compact mode is off and shortcut help is on.
 */
package com.brarolia.pos.settings

import app.cash.sqldelight.ExecutableQuery
import com.brarolia.pos.db.EnaroDb

/**
 * [Preferences] backed by [EnaroDb]'s app metadata key/value queries: boolean preferences
 * stored as `"true"`/`"false"` strings, read back with [String.toBoolean].
 */
class DbPreferences(private val database: EnaroDb) : Preferences {

    /**
     * Any stored text other than "true", ignoring case, reads as false; for example, "yes" gives
     * false.
     */
    override fun isCompactMode(): Boolean = readSetting(KEY_COMPACT_MODE, "false").toBoolean()
    override fun setCompactMode(value: Boolean) = writeSetting(KEY_COMPACT_MODE, value.toString())

    override fun isShortcutHelpEnabled(): Boolean = readSetting(KEY_SHORTCUT_HELP, "true").toBoolean()
    override fun setShortcutHelpEnabled(value: Boolean) = writeSetting(KEY_SHORTCUT_HELP, value.toString())

    private fun readSetting(key: String, fallback: String): String =
        database.appMetadataQueries.selectByKey(key).executeAsOneOrNull() ?: fallback

    private fun writeSetting(key: String, value: String) {
        // Because this is an upsert, the first save of a key and every later change go through the
        // same call.
        database.appMetadataQueries.upsert(key = key, value_ = value)
    }

    private companion object {
        const val KEY_COMPACT_MODE = "ui.compact_mode"
        const val KEY_SHORTCUT_HELP = "ui.shortcut_help_enabled"
    }
}
