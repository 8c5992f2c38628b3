/*
 * Drives BasketController against a real SQLite schema holding two cached products. Each test
 * reads back what an action wrote: stock, FIFO lots, movement history, sync events left PENDING
 * and the effects the controller emits. Setup loads the controller for tenant t1 with the
 * inventory:write permission. Effects are collected on an unconfined scope, and products are read
 * from the controller's state rather than the database. A form is always filled in the same order:
 * choose a product, edit the draft, send Confirm. The tests cover entries, adjustments, internal
 * use, waste, customer returns, cost-lot pinning, minimums with the stock policy, and alert
 * severity.
 */
package com.brarolia.pos.inventory2

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.catalog.cache.CatalogRepository
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventoryLotLedger
import com.brarolia.pos.inventory.InventoryRepository
import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.inventory2.BasketController.AlertSheetHost
import com.brarolia.pos.inventory2.BasketController.Event
import com.brarolia.pos.inventory2.BasketController.MovementDraft
import com.brarolia.pos.inventory2.BasketController.ReturnEvent
import com.brarolia.pos.shared.api.dto.CreateProductRequest
import com.brarolia.pos.shared.api.dto.PriceTierInput
import com.brarolia.pos.shared.api.dto.SaleItemDto
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.sync.DocumentNumberGenerator
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class InventoryJobsTest {
    @TempDir
    lateinit var dir: File
    private lateinit var db: EnaroDb
    private lateinit var repo: InventoryRepository
    private lateinit var vm: BasketController
    /**
     * Unconfined starts launched work at once on the caller's thread, which lets each assertion
     * read state right after the call that changed it.
     */
    private val scope = CoroutineScope(Dispatchers.Unconfined)
    /**
     * Effects accumulate for the whole test, so later checks filter them by type or check them
     * all.
     */
    private val effects = mutableListOf<AlertSheetHost>()
    private val session = InventorySession("t1", "t1", "caja-1", "u1")

    @BeforeEach
    fun open() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
        db.tenantQueries.upsert("t1", "tienda", "Tienda", "GRATUITO")
        db.cachedProductQueries.upsert("p1", "Arroz", "ARZ", null, null, "PZA", 0, 0.0, 1, null, "2024-01-01T00:00:00Z")
        db.cachedProductQueries.upsert("p2", "Frijol", "FRJ", null, null, "PZA", 0, 0.0, 1, null, "2024-01-01T00:00:00Z")
        repo = InventoryRepository(db, DocumentNumberGenerator(db))
        vm = BasketController(repo, InventoryLotLedger(db), scope)
        // The collector is launched before Load, so effects from the very first event reach the
        // list.
        scope.launch { vm.effects.collect { effects += it } }
        vm.onEvent(Event.Load(session, listOf("inventory:write")))
    }

    /**
     * Returns the event types of all sync events still PENDING, duplicates included, so tests can
     * both count them and check membership.
     */
    private fun queued() = db.eventQueueQueries.selectByStatus("PENDING").executeAsList().map { it.event_type }
    private fun item(id: String) = vm.state.value.items.first { it.productId == id }

    /** Fills the open form for [id] and submits it. */
    private fun submit(id: String, quantity: String, change: (MovementDraft) -> MovementDraft = { it }) {
        // The form has to be opened for the product before the draft is edited. The quantity is
        // set first and change is applied after it, so change can override any other field.
        vm.chooseProduct(item(id))
        vm.updateDraft { change(it.copy(quantity = quantity)) }
        vm.onEvent(ReturnEvent.Confirm)
    }

    private fun entry(id: String, quantity: String, cost: String, lot: String) {
        // The mode is switched to PURCHASE first, so the cost and lot land on a purchase draft.
        vm.onEvent(ReturnEvent.ModeSelected(BasketController.MovementType.PURCHASE))
        submit(id, quantity) { it.copy(cost = cost, lot = lot) }
    }

    @Test
    fun `an entry of 0 is refused, entries, an adjustment and internal use move stock, lots and the history`() {
        vm.onEvent(ReturnEvent.ModeSelected(BasketController.MovementType.PURCHASE))
        // A quantity of 0 leaves an error on the open form and writes no movement row.
        submit("p1", "0")
        assertNotNull(vm.state.value.inventoryMovement?.error)
        assertEquals(0L, db.inventoryMovementQueries.countAll().executeAsOne())

        // Cancel closes the refused form before the real entries start.
        vm.onEvent(ReturnEvent.Cancel)
        entry("p1", "12", "10.50", "L-1")
        entry("p2", "12", "8", "L-2")
        assertEquals(12.0, item("p1").currentStock)
        // The cost text "10.50" is stored as 1050 cents on the lot.
        assertEquals(listOf(1050L), db.inventoryLotQueries.selectOpenFifo("p1").executeAsList().map { it.unit_cost_cents })
        assertEquals(listOf(800L), db.inventoryLotQueries.selectOpenFifo("p2").executeAsList().map { it.unit_cost_cents })

        vm.onEvent(ReturnEvent.ModeSelected(BasketController.MovementType.ADJUSTMENT))
        // increase = false makes this adjustment remove 2 units, which the history later shows as
        // ADJUSTMENT_OUT.
        submit("p1", "2") { it.copy(increase = false, note = "Conteo") }
        vm.openInternalConsumption()
        submit("p1", "1")
        // 12 − 2 − 1 = 9. The single open lot also holds 9, so both the adjustment and the
        // internal use drew from it.
        assertEquals(9.0, item("p1").currentStock)
        assertEquals(9.0, db.inventoryLotQueries.selectOpenFifo("p1").executeAsList().single().quantity_remaining)
        assertTrue(queued().containsAll(listOf("INVENTORY_MOVEMENT_CREATED", "LOT_UPSERTED", "STOCK_ADJUSTED", "LOT_CONSUMED", "INTERNAL_USE_CREATED")))
        // Every effect so far is a Message; none of these actions emitted any other kind.
        assertTrue(effects.all { it is AlertSheetHost.Message })

        vm.onEvent(ReturnEvent.OpenProduct("p1", "Arroz"))
        val history = vm.state.value.stockHistory!!
        // The history lists only p1's three movements, newest first; the p2 entry is not in it.
        assertEquals(listOf("INTERNAL_USE", "ADJUSTMENT_OUT", "PURCHASE"), history.items.map { it.movementType })
        assertEquals(3L, history.total)
        vm.setHistoryFilter("PURCHASE")
        // Filtering to PURCHASE leaves the one entry, whose reference is the lot text L-1.
        assertEquals(listOf("L-1"), vm.state.value.stockHistory!!.items.map { it.reference })
    }

    @Test
    fun `waste is locked on the free plan and, past the check, leaves stock with its category`() {
        // The free plan lacks WASTE, yet the waste below is still registered.
        assertFalse(LicenseProvider(db).hasFeature(Feature.WASTE))
        // An entry with an empty cost and an empty lot still adds 5 units.
        entry("p1", "5", "", "")
        vm.openWaste()
        submit("p1", "2") { it.copy(category = "EXPIRED") }
        assertEquals(3.0, item("p1").currentStock)
        assertTrue("WASTE_REGISTERED" in queued())
        // The stored note for category EXPIRED is the text "Caducado". 5 − 2 leaves 3 in stock.
        assertEquals("Caducado", repo.let { runBlocking { it.listProducts("p1", "WASTE", 30, 0) } }.single().notes)
    }

    @Test
    fun `a return by folio restocks or wastes the line, refunds what was paid and offers the ticket`() {
        // The free plan lacks RETURNS too, yet the return below goes through.
        assertFalse(LicenseProvider(db).hasFeature(Feature.RETURNS))
        entry("p1", "10", "5", "")
        // The sale and its item rows are inserted directly. createSale then takes the 3 units from
        // stock: 10 − 3 = 7.
        db.saleQueries.insert("s1", "SF-Ccaja-1-N0001", "t1", "t1", "caja-1", "u1", "COMPLETED", 3000, 0, 3000, 0, "2024-01-02T10:00:00Z", null)
        db.saleItemQueries.insert("si1", "s1", "p1", "Arroz", "ARZ", "PZA", "PZA", 3.0, 3.0, 1000, 3000, null, null, 0, null)
        runBlocking {
            repo.createSale(session, "s1", "SF-Ccaja-1-N0001", listOf(SaleItemDto("si1", "p1", "Arroz", "ARZ", "PZA", "PZA", 3.0, 3.0, 1000, 3000)))
        }
        vm.onEvent(ReturnEvent.Refresh)
        assertEquals(7.0, item("p1").currentStock)

        vm.openCustomerReturn()
        // A folio that matches no sale leaves an error on the return form.
        vm.loadReturnSale("SF-X")
        assertNotNull(vm.state.value.customerReturn!!.error)
        vm.onEvent(ReturnEvent.FolioChanged("SF-C"))
        // The partial text "SF-C" suggests the full folio of s1.
        assertEquals(listOf("SF-Ccaja-1-N0001"), vm.state.value.customerReturn!!.suggestions)
        vm.loadReturnSale("SF-Ccaja-1-N0001")
        // Returning 1 of si1 with no destination restocks it, so 7 + 1 = 8. The refund is 1 × 1000
        // cents.
        vm.updateReturn { it.copy(quantities = mapOf("si1" to "1")) }
        vm.onEvent(ReturnEvent.Confirm)

        val sheet = effects.filterIsInstance<AlertSheetHost.AlertSheetState>().single()
        assertEquals("s1" to 1000L, sheet.saleId to sheet.refundCents)
        // Confirm closes the return form.
        assertNull(vm.state.value.customerReturn)
        assertEquals(8.0, item("p1").currentStock)
        assertTrue(queued().containsAll(listOf("RETURN_PROCESSED", "SALE_RETURN_REGISTERED")))

        vm.openCustomerReturn()
        vm.loadReturnSale("SF-Ccaja-1-N0001")
        // Of the 3 units sold, 1 was already returned, so 2 remain returnable.
        assertEquals(2.0, vm.state.value.customerReturn!!.sale!!.items.single().quantityAvailable)
        // With the WASTE destination the returned unit is written off, so stock stays at 8 and
        // WASTE_REGISTERED is queued.
        vm.updateReturn { it.copy(quantities = mapOf("si1" to "1"), destinations = mapOf("si1" to "WASTE")) }
        vm.onEvent(ReturnEvent.Confirm)
        assertEquals(8.0, item("p1").currentStock)
        assertTrue("WASTE_REGISTERED" in queued())
    }

    @Test
    fun `the chosen cost lot is drawn first until cleared`() {
        entry("p2", "12", "8", "")
        entry("p2", "12", "9", "")
        vm.openLotPicker(item("p2"))
        val lots = vm.state.value.lotPicker!!.lots
        // The lots are listed oldest first, at 800 and 900 cents.
        assertEquals(listOf(800L, 900L), lots.map { it.unitCostCents })

        // Pinning the 900-cent lot makes it the current cost, marked manual, and queues
        // ACTIVE_LOT_SET.
        vm.selectLot(lots[1].id)
        val ledger = InventoryLotLedger(db)
        assertEquals(900L to true, ledger.currentCost("p2").let { it.cents to it.isManual })
        assertTrue("ACTIVE_LOT_SET" in queued())
        vm.openInternalConsumption()
        submit("p2", "1")
        // The unit of internal use came from the pinned 900-cent lot, not from the older one: 12
        // and 11 remain.
        assertEquals(listOf(12.0, 11.0), db.inventoryLotQueries.selectOpenFifo("p2").executeAsList().map { it.quantity_remaining })

        vm.openLotPicker(item("p2"))
        // useOldestLot clears the pin, so the cost falls back to the oldest lot's 800 cents.
        vm.useOldestLot()
        assertEquals(800L, ledger.currentCost("p2").cents)
    }

    @Test
    fun `a new product stays queued when its minimum is set and a lot pinned before the push`() {
        val tier = listOf(PriceTierInput(1.0, null, 28.0))
        val id = CatalogRepository(db, LicenseProvider(db)) { "t1" }
            .createProduct(CreateProductRequest("Azucar", "AZU", null, null, "PZA", false, 0.0, null, emptyList(), emptyList(), tier)).getOrThrow().id
        // Refresh loads the new product into the state, which item needs in order to find it.
        vm.onEvent(ReturnEvent.Refresh)
        entry(id, "5", "20", "")
        vm.startEditingMinimums()
        vm.onEvent(Event.MinimumStockChanged(id, "3"))
        // onTertiaryAction saves the minimums entered in editing mode.
        vm.onTertiaryAction()
        vm.openLotPicker(item(id))
        vm.selectLot(vm.state.value.lotPicker!!.lots.single().id)
        vm.openLotPicker(item(id))
        vm.useOldestLot()
        val pending = queued()
        assertTrue(pending.containsAll(listOf("PRODUCT_UPSERTED", "STOCK_ALERT_CONFIGURED")))
        // ACTIVE_LOT_SET is pending exactly once, even though the lot was pinned and then reset.
        assertEquals(1, pending.count { it == "ACTIVE_LOT_SET" })
    }

    @Test
    fun `minimums and the sale-without-stock policy feed the alerts`() {
        entry("p1", "12", "", "")
        // On this path the search callbacks carry the minimum, 15, and the product's policy,
        // BLOCK. Saving closes the prompt.
        vm.onMinimumsItemClick(item("p1"))
        vm.onSearchQueryChange("15")
        vm.onSearchSubmit("BLOCK")
        vm.onMinimumSave()
        assertNull(vm.state.value.prompt)
        assertEquals(15.0, item("p1").minimumStock)
        assertEquals("BLOCK", runBlocking { repo.loadProductStockPolicy("p1") })

        vm.startEditingMinimums()
        vm.onEvent(Event.MinimumStockChanged("p2", "4"))
        vm.onTertiaryAction()
        assertEquals(4.0, item("p2").minimumStock)

        val alerts = StockAlertViewModel(repo, scope)
        alerts.loadAlerts("t1")
        // p1 has 12 units, at or below its minimum of 15, so it is MEDIUM. p2 has 0 units under a
        // minimum of 4, so it is HIGH.
        assertEquals(listOf("p1"), alerts.state.value.medium.map { it.productId })
        assertEquals(listOf("p2"), alerts.state.value.high.map { it.productId })
        // The store-wide policy reads WARN until savePolicy changes it.
        assertEquals("WARN", alerts.state.value.policy)
        alerts.savePolicy("BLOCK")
        assertEquals("BLOCK", runBlocking { repo.loadStockPolicy() })
        assertTrue(queued().containsAll(listOf("STOCK_ALERT_CONFIGURED", "STOCK_POLICY_SET")))
    }

    @Test
    fun `severity - negative is critical, zero under a minimum exhausted, at or below it low`() {
        assertEquals("CRITICAL", SeverityLevels.classify(-1.0, null))
        assertEquals("HIGH", SeverityLevels.classify(0.0, 5.0))
        // Zero stock with no minimum gets no severity at all.
        assertNull(SeverityLevels.classify(0.0, null))
        assertEquals("MEDIUM", SeverityLevels.classify(5.0, 5.0))
        // Stock above the minimum gets no severity.
        assertNull(SeverityLevels.classify(6.0, 5.0))
    }
}
