/*
 * Checks that PreferencesController, backed by DbPreferences on a fresh SQLite file, starts with
 * compact mode off and shortcut help on, and that both changes are written so a second controller
 * on the same database reads them back.
 */
package com.brarolia.pos.settings

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.entitlements.ui.PreferencesController
import java.io.File
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The interface preferences are kept on this device. */
class InterfacePreferencesTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `compact mode and the shortcut help are stored and read back`() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        val db = EnaroDb(driver)
        val controller = PreferencesController(DbPreferences(db))
        assertEquals(PreferencesController.State(compactMode = false, shortcutHelpEnabled = true), controller.state.value)

        controller.setCompactMode(true)
        controller.setShortcutHelpEnabled(false)
        assertEquals(PreferencesController.State(compactMode = true, shortcutHelpEnabled = false), controller.state.value)
        // A new controller has only the database to read from, so matching state shows the values
        // were stored, not just held by the first controller.
        assertEquals(PreferencesController.State(compactMode = true, shortcutHelpEnabled = false), PreferencesController(DbPreferences(db)).state.value)
    }
}
