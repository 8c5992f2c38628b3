package com.brarolia.pos.sync

import com.brarolia.pos.db.EnaroDb

/**
 * Flags locales del corte diario opt-in. Viven en `app_metadata`.
 * Default off: solo un "true" guardado los enciende.
 */
class DailyClosePreferences(private val db: EnaroDb) : ToggleState {
    /**
     * A missing key or any stored text other than "true" reads as false.
     */
    override fun isEnabled(): Boolean = readFlag(KEY_ENABLED)

    override fun setEnabled(value: Boolean) = writeFlag(KEY_ENABLED, value)

    /** Indica si el prompt del corte diario ya fue descartado. */
    override fun isVisible(): Boolean = readFlag(KEY_PROMPT_DISMISSED)

    /** Siempre marca el prompt como descartado, sin importar [value]. */
    override fun setVisible(value: Boolean) = writeFlag(KEY_PROMPT_DISMISSED, true)

    private fun readFlag(key: String): Boolean =
        db.appMetadataQueries.selectByKey(key).executeAsOneOrNull() == "true"

    private fun writeFlag(key: String, value: Boolean) {
        // Stores "true" or "false". There is no delete, only overwrite.
        db.appMetadataQueries.upsert(key, value.toString())
    }

    companion object {
        /**
         * Renaming either key makes existing stored values unreachable, and both flags fall back
         * to off.
         */
        private const val KEY_ENABLED = "caja.daily_close_enabled"
        private const val KEY_PROMPT_DISMISSED = "caja.daily_close_prompt_dismissed"
    }
}
