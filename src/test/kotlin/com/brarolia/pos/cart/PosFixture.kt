/*
 * Sets up a point-of-sale backend on a SQLite file for tests, with shared repositories, a
 * coroutine scope and helpers to seed products and read back stock and the sync queue. Tests call
 * product to fill the catalog and stock, then cartViewModel for a started cart, and after acting
 * they query stock and queued events.
 */
package com.brarolia.pos.cart

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventoryRepository
import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.sync.CartService
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.sync.ParallelSalesSettings
import com.brarolia.pos.sync.SqlCartRepository
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

/** A POS over a real SQLite file: tenant t1, register caja-1, cashier u1, and a small catalog. */
internal class PosFixture(dir: File) {
    val db: EnaroDb = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        .also { EnaroDb.Schema.create(it) }.let { EnaroDb(it) }
    /**
     * Unconfined runs launched work on the caller until its first suspension, so view model
     * intents have taken effect by the time a test reads their state.
     */
    val scope = CoroutineScope(Dispatchers.Unconfined)
    val cartRepository = SqlCartRepository(db, promotionsEnabled = { true })
    val inventory = InventoryRepository(db, DocumentNumberGenerator(db))
    /**
     * Unlimited capacity lets the forwarding collector send without suspending; cart effects
     * gather here for tests to read.
     */
    val effects = Channel<SaleEffect>(Channel.UNLIMITED)

    init {
        db.tenantQueries.upsert("t1", "tienda", "Tienda", "GRATUITO")
    }

    /** A product with its tiers (minimum quantity to price) and, when [stock] is set, a stock entry at [costCents]. */
    fun product(id: String, unit: String = "PIEZA", byWeight: Boolean = false, barcode: String? = null,
                tiers: List<Pair<Double, Double>>, stock: Double = 0.0, costCents: Long = 500) {
        db.cachedProductQueries.upsert(id, "Producto $id", "SKU-$id", barcode, null, unit, if (byWeight) 1L else 0L, 0.0, 1L, null, "2024-01-01T00:00:00Z")
        // Each tier's upper bound is the next tier's minimum and the last one is open-ended: tiers
        // (1, 20.0) and (10, 15.0) give 1 to 10 at 20.0 and 10 upward at 15.0.
        tiers.forEachIndexed { i, (min, price) -> db.cachedPriceTierQueries.upsert("$id-t$i", id, min, tiers.getOrNull(i + 1)?.first, price) }
        // With zero stock no stock entry is recorded for the product.
        if (stock > 0) {
            inventory.recordStockEntry(InventorySession("t1", "t1", "caja-1", "u1"), id, "Producto $id", "SKU-$id", stock, unit, stock, unit, costCents, "ENTRADA", "")
        }
    }

    fun cartViewModel(priceLookup: com.brarolia.pos.category.PriceTierRepository? = null): CartViewModel =
        CartViewModel(CartService(cartRepository, db), scope, priceLookup, ParallelSalesSettings(db)::isEnabled).also { vm ->
            scope.launch { vm.events.collect { effects.send(it) } }
            vm.handleIntent(SaleIntent.Start("u1", "t1", "caja-1"))
        }

    /**
     * executeAsOne requires exactly one stock-level row for the product and throws otherwise.
     */
    fun stock(id: String): Double = db.stockLevelQueries.selectByProductId(id).executeAsOne().quantity

    fun queued(): List<String> = db.eventQueueQueries.selectByStatus("PENDING").executeAsList().map { it.event_type }
}
