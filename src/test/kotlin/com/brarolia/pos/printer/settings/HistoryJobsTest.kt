/*
 * Exercises the sales history view model and sale voiding against a real SQLite file in a JUnit
 * temporary directory. The db, sales and inventory properties are lazy so they are first built
 * after JUnit has set dir. Helpers stock product "ref", save sales while taking their stock out
 * through the inventory repository, and write returns straight through a query. Each test builds
 * its own rows before it drives HistoryViewModel or CheckoutViewModel and reads their state flows.
 * The first test covers paging, totals and the folio, date and status filters; the second covers
 * what a void restores and queues, and when a void is refused.
 */
package com.brarolia.pos.printer.settings

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.abc.DateRanges
import com.brarolia.pos.cart.CheckoutViewModel
import com.brarolia.pos.core.db.TransactionRunner
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventoryRepository
import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.promotion.PromotionServiceImpl
import com.brarolia.pos.shared.api.dto.PaymentDto
import com.brarolia.pos.shared.api.dto.PaymentMethod
import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.shared.api.dto.SaleItemDto
import com.brarolia.pos.sync.CajaSessionClaimer
import com.brarolia.pos.sync.DeviceLockState
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.sync.SaleStatusFilter
import com.brarolia.pos.sync.SalesHistoryFilter
import com.brarolia.pos.sync.SqlCartRepository
import com.brarolia.pos.sync.SqlOutboxRepository
import com.brarolia.pos.sync.SqlSaleRepository
import java.io.File
import kotlin.test.assertEquals
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class HistoryJobsTest {
    @TempDir
    lateinit var dir: File
    /**
     * Lazy because JUnit fills in dir only after the instance is constructed, so reading dir in a
     * plain initializer would find it unset. The schema is created on the driver before EnaroDb
     * wraps it.
     */
    private val db by lazy { EnaroDb(JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db")).also { EnaroDb.Schema.create(it) }) }
    private val sales by lazy { SqlSaleRepository(db) }
    private val inventory by lazy { InventoryRepository(db, DocumentNumberGenerator(db)) }
    /**
     * Every stock entry and sale goes through this one session, so their rows carry the same "t1",
     * "caja-1" and "u1" values the SaleDto fields use.
     */
    private val session = InventorySession("t1", "t1", "caja-1", "u1")
    /**
     * The Unconfined dispatcher runs launched work in the calling thread up to its first
     * suspension, and the first test reads state right after each load on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)

    /** Product "ref" with [units] in stock. */
    private fun stocked(units: Double) {
        db.cachedProductQueries.upsert("ref", "Producto ref", "SKU-ref", null, null, "PIEZA", 0L, 0.0, 1L, null, "2024-01-01T00:00:00Z")
        inventory.recordStockEntry(session, "ref", "Producto ref", "SKU-ref", units, "PIEZA", units, "PIEZA", 500, "ENTRADA", "")
    }

    /**
     * executeAsOne throws when no stock row exists for "ref", so stocked must run before this is
     * read.
     */
    private fun stock() = db.stockLevelQueries.selectByProductId("ref").executeAsOne().quantity

    /**
     * Counts only outbox events still PENDING with type SALE_VOIDED; the second test expects 1
     * after a void and still 1 after two refused voids.
     */
    private fun voidsQueued() = db.eventQueueQueries.selectByStatus("PENDING").executeAsList().count { it.event_type == "SALE_VOIDED" }

    /** A sale of [qty] of product "ref" at $20, its stock taken out as the checkout does. */
    private fun sale(n: Int, at: Instant = Clock.System.now(), qty: Double = 1.0) = SaleDto(
        "s$n", "SF-Ccaja-1-N%04d".format(n), "t1", "t1", "caja-1", "u1", "COMPLETED",
        listOf(SaleItemDto("s$n-1", "ref", "Producto ref", "SKU-ref", "PIEZA", "PIEZA", qty, qty, 2000, (2000 * qty).toLong())),
        listOf(PaymentDto("s$n-p", PaymentMethod.CASH, (2000 * qty).toLong())), (2000 * qty).toLong(), 0, (2000 * qty).toLong(), 0, at.toString(),
    ).also {
        // The sale row is saved first, then its stock is taken out; runBlocking is needed because
        // createSale suspends and this helper is not a coroutine.
        sales.save(it)
        runBlocking { inventory.createSale(session, it.id, it.folio, it.lines) }
    }

    /**
     * Writes the return row directly with a refund of 2000, so no stock comes back: in the second
     * test 10 stocked, less 3 and 1 sold, stays 6 after s2's return.
     */
    private fun returnOf(saleId: String) = db.saleReturnQueries.insert(
        "r-$saleId", "DEV-1", saleId, "F", "t1", "t1", "caja-1", "u1", "CASH", 2000, "DEFECTO", "Roto", null, Clock.System.now().toString(),
    )

    /**
     * The opt-in covers advanceUntilIdle, which the end of this test calls on a TestScope.
     */
    @OptIn(ExperimentalCoroutinesApi::class)
    @Test
    fun `history pages 20 sales with totals and filters by folio, date and status`() {
        // 100 units are enough for the 25 one-unit sales below.
        stocked(100.0)
        (1..23).forEach { sale(it) }
        (24..25).forEach { sale(it, Clock.System.now() - 3.days) }
        // s2 is voided and s3 gets a return, which the Voided and Returned filters pick out later.
        sales.voidSale("s2", Clock.System.now().toString(), "Error", "u1")
        returnOf("s3")
        val vm = HistoryViewModel(sales, scope)

        vm.load("t1")
        val first = vm.stateFlow.value
        // 25 sales at 20 a page give 2 pages, the first holding 20.
        assertEquals(listOf(20, 25, 2), listOf(first.page.sales.size, first.page.totalCount.toInt(), first.page.totalPages))
        // 25 sales of 2000 cents each make 50000, so the voided s2 and the returned s3 still count
        // in the total and the default filter keeps the two sales from three days ago.
        assertEquals(50_000L, first.page.totalCents)
        assertEquals(setOf("s3"), first.returnedSaleIds)
        // Pages are zero-based: page 1 is the second page, holding the remaining 5.
        vm.load("t1", page = 1)
        assertEquals(5, vm.stateFlow.value.page.sales.size)

        // Loads with the filter on the Unconfined scope and returns the ids on the resulting page.
        fun found(filter: SalesHistoryFilter): List<String> {
            vm.load("t1", filter)
            return vm.stateFlow.value.page.sales.map { it.id }
        }
        // Folios come from the format in sale, so sale 7 gets "SF-Ccaja-1-N0007"; the padded "
        // N0007 " still finds only it, so the spaces around the query are ignored.
        assertEquals(listOf("s7"), found(SalesHistoryFilter(folio = " N0007 ")))
        val today = DateRanges.today().toString()
        found(SalesHistoryFilter(dateFrom = today, dateTo = today))
        // 23 = 25 less s24 and s25, which are dated three days back.
        assertEquals(23L, vm.stateFlow.value.page.totalCount)
        assertEquals(listOf("s2"), found(SalesHistoryFilter(status = SaleStatusFilter.Voided)))
        assertEquals(listOf("s3"), found(SalesHistoryFilter(status = SaleStatusFilter.Returned)))
        vm.load("t1", SalesHistoryFilter(status = SaleStatusFilter.Completed))
        // 23 = 25 less voided s2 and returned s3, so a sale with a return is not counted as
        // Completed.
        assertEquals(23L, vm.stateFlow.value.page.totalCount)

        // A filter shows as typed, before its page loads; the page of an older filter is dropped.
        val queued = TestScope()
        // TestScope uses a StandardTestDispatcher, so work this view model launches waits until
        // the scope is advanced.
        val typed = HistoryViewModel(sales, queued)
        typed.load("t1", SalesHistoryFilter(folio = "N00"))
        typed.load("t1", SalesHistoryFilter(folio = "N0007"))
        // Only the last filter typed is shown, before any page has loaded.
        assertEquals("N0007", typed.stateFlow.value.filter.folio)
        queued.advanceUntilIdle()
        // Every folio from N0001 to N0025 contains "N00", so a late page from the first load would
        // list every sale rather than only s7.
        assertEquals(listOf("s7"), typed.stateFlow.value.page.sales.map { it.id })
    }

    @Test
    fun `voiding a sale marks it voided, brings its stock and lots back and queues SALE_VOIDED, once, and never with returns`() {
        // 10 units, less 3 for s1 and 1 for s2, leave the 6 checked below.
        stocked(10.0)
        // Keeps s1's DTO so its folio can be compared with the void effect.
        val sold = sale(1, qty = 3.0)
        sale(2)
        returnOf("s2")
        assertEquals(6.0, stock())
        // Built on the same database with real repositories; the stub claimer always grants the
        // device lock.
        val checkout = CheckoutViewModel(
            scope, SqlCartRepository(db, promotionsEnabled = { true }),
            object : CajaSessionClaimer { override suspend fun claimSession(evict: Boolean) = DeviceLockState.Granted },
            sales, inventory, SqlOutboxRepository(db), TransactionRunner(db), Json, "t1", "u1", "caja-1",
            DocumentNumberGenerator(db), PromotionServiceImpl(db),
        )

        checkout.voidSale("s1", "Cobro duplicado")
        // effects.first() suspends until an effect is emitted, hence runBlocking.
        assertEquals(CheckoutViewModel.SaleEffect.SaleVoided(sold.folio), runBlocking { checkout.effects.first() })
        assertEquals("VOIDED", sales.findById("s1")!!.status)
        // 6 + the 3 units of s1 = 9.
        assertEquals(9.0, stock())
        // After the void, s1's lot consumption rows sum to zero.
        assertEquals(0.0, db.lotConsumptionQueries.selectBySale("s1").executeAsList().sumOf { it.quantity })
        assertEquals(1, voidsQueued())

        checkout.voidSale("s1", "Otra vez")
        assertEquals("La venta ya fue anulada", checkout.uiState.value.voidError)
        checkout.voidSale("s2", "Con devolución")
        assertEquals("La venta tiene devoluciones registradas; no puede anularse", checkout.uiState.value.voidError)
        // Neither refused void changes stock or queues another SALE_VOIDED.
        assertEquals(listOf(9.0, 1.0), listOf(stock(), voidsQueued().toDouble()))
        // s2 was never voided because it has a return, so only s1 is listed as Voided.
        val history = HistoryViewModel(sales, scope).also { it.load("t1", SalesHistoryFilter(status = SaleStatusFilter.Voided)) }
        assertEquals(listOf("s1"), history.stateFlow.value.page.sales.map { it.id })
    }
}
