/*
 * Exercises the inventory repository and the lot ledger on a new SQLite schema. A transfer
 * recorded through the InventoryApi interface keeps the movement id and folio the caller passes,
 * raises stock and opens a lot costed in cents. A FIFO sale from a lot recorded with a null cost
 * is flagged as estimated in three places: the returned allocation, the stored consumption row and
 * the product cost.
 */
package com.brarolia.pos.inventory

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.sync.DocumentNumberGenerator
import java.io.File
import kotlin.test.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InventoryRepositoryTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `registerTransfer keeps the caller's movement id and folio, opens a lot and queues no movement event`() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        val db = EnaroDb(driver)
        db.tenantQueries.upsert("t1", "tienda", "Tienda", "GRATUITO")
        val api: InventoryApi = InventoryRepository(db, DocumentNumberGenerator(db))

        // The stock below ends at 24.0, the base-unit quantity passed here, not the 2.0 given in
        // CAJA. 50L is the lot's unit cost in cents.
        val movement = api.registerTransfer(
            InventorySession("t1", "t1", "caja-1", "u1"), "p1", "Arroz", "ARZ", 2.0, "CAJA", 24.0, "PZA", 50L,
            "PUR-1", "Recepción REC-1", "mov-1", "INV-Ccaja-1-N0007",
        )

        assertEquals("mov-1" to "INV-Ccaja-1-N0007", movement.id to movement.folio)
        assertEquals(24.0, db.stockLevelQueries.selectByProductId("p1").executeAsOne().quantity)
        // The open lot keeps the 50-cent cost and points back to the caller's movement id.
        assertEquals(listOf(50L to "mov-1"), db.inventoryLotQueries.selectOpenFifo("p1").executeAsList().map { it.unit_cost_cents to it.source_movement_id })
        // Only the lot event is pending, so the transfer queues no movement event of its own.
        assertEquals(listOf("LOT_UPSERTED"), db.eventQueueQueries.selectByStatus("PENDING").executeAsList().map { it.event_type })
    }

    @Test
    fun `a sale drawn from a lot of estimated cost records an estimated cost`() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        val db = EnaroDb(driver)
        val ledger = InventoryLotLedger(db)
        // The lot is given 5 units with a null cost argument, which is what makes the later draw
        // estimated.
        ledger.recordMovement("m1", "p1", "ADJUSTMENT_IN", 5.0, "PZA", null, "2026-12-01T10:00:00Z")

        // Takes 2 of the 5 units for sale s1, item si1, as movement m2.
        val allocations = ledger.consumeFifo("m2", "p1", 2.0, "s1", "si1", "2026-12-02T10:00:00Z")

        assertEquals(listOf(true), allocations.map { it.isEstimated })
        // The estimated flag is stored as the integer 1.
        assertEquals(listOf(1L), db.lotConsumptionQueries.selectBySaleItem("si1").executeAsList().map { it.is_estimated })
        // The second value returned by costOf is the estimated flag for the product's cost.
        assertEquals(true, ledger.costOf("p1").second)
    }
}
