/*
 * Tests the day seal on a fresh SQLite file per test. On the free plan, DaySealSyncer must store
 * its seal locally as unverified without calling the backup action or the HTTP client.
 * DayManifestBuilder must pick out one register's documents for one business day into eight
 * ordered families.
 */
package com.brarolia.pos.sync2

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.cart.todayIso
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.sync.SqlCashRegisterCloseRepository
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.TimeZone
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DaySealSyncerTest {
    @TempDir
    lateinit var dir: File
    /**
     * Kept so that close() can release the SQLite connection after each test.
     */
    private lateinit var driver: JdbcSqliteDriver
    private lateinit var db: EnaroDb

    @BeforeEach
    fun open() {
        driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
    }

    @AfterEach
    fun close() = driver.close()

    @Test
    fun `on the free plan the day seal is stored unverified without backup or HTTP`() = runTest {
        val licence = LicenseProvider(db)
        assertFalse(licence.hasFeature(Feature.CLOUD_SYNC))
        var backups = 0
        // Any HTTP call fails the test through the mock engine, and the fixed timestamp makes
        // updated_at predictable.
        val syncer = DaySealSyncer(
            db, HttpClient(MockEngine { error("no HTTP without CLOUD_SYNC") }), "http://127.0.0.1:8787",
            licence, DayManifestBuilder(db), backupAction = { backups++ }, timestampProvider = { "2026-12-16T22:00:00Z" },
        )
        // No seal exists for the day before submitSeal.
        assertNull(syncer.fetchSeal("2026-12-16", "caja-1"))

        val result = syncer.submitSeal("2026-12-16", "t1", "caja-1", "t1", "close-1")

        assertIs<DaySealResult.NotVerified>(result)
        assertEquals(0, backups)
        // fetchSeal now reads the locally stored status.
        assertEquals(BackupStatus.UNVERIFIED, syncer.fetchSeal("2026-12-16", "caja-1"))
        val row = db.daySealQueries.selectByDay("2026-12-16", "caja-1").executeAsOne()
        assertEquals(listOf("t1", "t1", "close-1", "2026-12-16T22:00:00Z"), listOf(row.branch_id, row.tenant_id, row.close_id, row.updated_at))
    }

    @Test
    fun `the day manifest lists the register's documents of that day in eight families`() {
        val day = todayIso()
        fun sale(id: String, register: String, at: String, status: String, cents: Long) =
            db.saleQueries.insert(id, "F-$id", "t1", "t1", register, "u1", status, cents, 0, cents, 0, at, null)
        sale("s1", "caja-1", "${day}T09:00:00Z", "COMPLETED", 500)
        sale("s2", "caja-1", "${day}T10:00:00Z", "VOIDED", 300)
        sale("s3", "caja-2", "${day}T10:00:00Z", "COMPLETED", 700)
        // s3 belongs to another register and s4 to another day, so neither is listed; s2 is listed
        // even though it is voided.
        sale("s4", "caja-1", "2000-01-01T10:00:00Z", "COMPLETED", 900)
        // Closing caja-1 with s1 gives the CASH_CLOSES family its single id, c1.
        SqlCashRegisterCloseRepository(db).closeRegister(
            "c1", "CC-1", "t1", "caja-1", "u1", "t1", "${day}T08:00:00Z", "${day}T20:00:00Z",
            500, 500, 0, 0, 0, 500, 1, null, listOf("s1"), 0, 0, 0, 0, 0, null, day,
        )

        // The clock lambda fixes createdAt to "now", which the last assertion checks.
        val manifest = DayManifestBuilder(db, TimeZone.UTC) { "now" }.buildManifest(day, "t1", "caja-1", "t1", "c1")

        assertEquals(
            listOf("SALES", "SALE_RETURNS", "INVENTORY_MOVEMENTS", "INVENTORY_LOTS", "LOT_CONSUMPTIONS", "PURCHASES", "CUSTOMERS", "CASH_CLOSES"),
            manifest.families.map { it.familyName },
        )
        val sales = manifest.families.first()
        assertEquals(listOf("s1", "s2"), sales.eventIds)
        // The total is 500: s1's 500 counts, but voided s2's 300 does not.
        assertEquals(500, sales.total)
        assertEquals(listOf("c1"), manifest.families.last().eventIds)
        assertEquals(listOf(day, "caja-1", "c1", "now"), listOf(manifest.businessDate, manifest.registerId, manifest.deviceId, manifest.createdAt))
    }
}
