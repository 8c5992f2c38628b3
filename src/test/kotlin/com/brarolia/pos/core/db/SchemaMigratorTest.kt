/*
 * Creates the schema on a temporary SQLite file in two ways. First, SchemaMigrator.migrate runs
 * twice on one driver; the test checks the table count and that no failed-relabel marker was
 * stored. Second, SqlDriverFactory opens twice with user.home pointed at the temp dir; the test
 * checks the database file and the version stamp written beside it.
 */
package com.brarolia.pos.core.db

import app.cash.sqldelight.db.QueryResult
import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.db.EnaroDb
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class SchemaMigratorTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `migrate creates the schema on a new file and runs again without error`() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:${File(dir, "enaro.db").absolutePath}")
        SchemaMigrator.migrate(driver)
        // A second run on a current schema must not fail or add tables, which the count below
        // confirms.
        SchemaMigrator.migrate(driver)
        val tables = driver.executeQuery(null, "SELECT COUNT(*) FROM sqlite_master WHERE type = 'table'", { c ->
            c.next(); QueryResult.Value(c.getLong(0)!!)
        }, 0).value
        // Thirty-nine is every table row in sqlite_master after migration, so adding or dropping a
        // table in the schema changes it.
        assertEquals(39L, tables)
        val db = EnaroDb(driver)
        assertNull(db.appMetadataQueries.selectByKey("migration.relabel_register_failed").executeAsOneOrNull())
        driver.close()
    }

    @Test
    fun `driver factory opens and migrates the database under the user home`() {
        val home = System.getProperty("user.home")
        // The factory's folder follows user.home, so redirecting it keeps the test inside the temp
        // dir. The finally block restores it for later tests.
        System.setProperty("user.home", dir.absolutePath)
        try {
            // The first open creates the file and closes it, so the second open meets an existing
            // database.
            SqlDriverFactory().getDriver().close()
            val driver = SqlDriverFactory().getDriver()
            EnaroDb(driver).tenantQueries.selectCurrent().executeAsOneOrNull()
            driver.close()
        } finally {
            System.setProperty("user.home", home)
        }
        assertTrue(File(dir, ".enaro/enaro.db").isFile)
        assertEquals("1.3.0", File(dir, ".enaro/.last-version").readText())
    }
}
