/*
 * Checks that DuplicateSaleRepair.repair voids one fixed sale and records a completion key in app
 * metadata, so a later start leaves that sale alone. A fresh SQLite file gets the generated schema
 * and the sale is seeded as COMPLETED. The test repairs once, puts the status back by hand, then
 * repairs again.
 */
package com.brarolia.pos.core.db

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.db.EnaroDb
import java.io.File
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** The one-time repair that voids the sale duplicated by the August 2026 failure, run at start. */
class DuplicateSaleRepairTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `the duplicated sale is voided once, and a later start leaves it alone`() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        val db = EnaroDb(driver)
        val id = "53cb93bf-42bc-43c6-885d-1ce06b51803c"
        db.saleQueries.insert(id, "V-C1-N15", "t1", "b1", "caja-1", "u1", "COMPLETED", 5000, 0, 5000, 0, "2026-08-03T12:00:00Z", null)
        // Re-reads the row on each call, so every assertion sees the state left by the latest
        // repair.
        fun sale() = db.saleQueries.selectById(id).executeAsOne()

        DuplicateSaleRepair.repair(db)
        assertEquals("VOIDED" to "u1", sale().status to sale().voided_by_user_id)
        assertEquals("2026-08-05T00:00:00Z", db.appMetadataQueries.selectByKey("repair_aluma_n0015_done").executeAsOneOrNull())

        // The sale is reset to COMPLETED by hand so that a second void would show. The status
        // staying COMPLETED shows the recorded key stops the repair from running again.
        db.saleQueries.updateStatus("COMPLETED", null, null, null, id)
        DuplicateSaleRepair.repair(db)
        assertEquals("COMPLETED", sale().status)
    }
}
