/*
 * Drives PurchaseViewModel through PurchaseAction calls against a real SQLite file, covering
 * suppliers, purchase orders and receiving goods. Before each test open() seeds a tenant and three
 * products, each with a PAQUETE of 12 PIEZA and one price tier of 15.0, then builds the view model
 * on an Unconfined scope, so work it launches runs in the calling thread before state is read. The
 * helpers chain actions in the order the screens take them: supplier() saves a named supplier,
 * line() searches, picks, sets unit, quantity and cost and closes the entry, and order() starts a
 * purchase, adds lines and confirms. PENDING outbox rows are counted per event type to check what
 * each step queues.
 */
package com.brarolia.pos.purchase.viewmodel

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.catalog.cache.CatalogRepository
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventoryRepository
import com.brarolia.pos.purchase.data.PurchaseService
import com.brarolia.pos.purchase.data.SupplierRepositoryImpl
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseAction
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.Screen
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.SupplierField
import com.brarolia.pos.shared.api.dto.CreateProductRequest
import com.brarolia.pos.shared.api.dto.PriceTierInput
import com.brarolia.pos.shared.api.dto.UnitConversionInput
import com.brarolia.pos.sync.DocumentNumberGenerator
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

/** Purchasing begins behind its plan check (PurchasesScreen): these drive the view model it shows. */
class PurchaseJobsTest {
    @TempDir
    lateinit var dir: File
    private lateinit var db: EnaroDb
    private lateinit var vm: PurchaseViewModel
    /**
     * Product ids in creation order: Refresco, Galletas, Jabón; the receiving test matches stock
     * to them by position.
     */
    private lateinit var products: List<String>

    @BeforeEach
    fun open() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
        db.tenantQueries.upsert("t1", "tienda", "Tienda", "GRATUITO")
        val catalog = CatalogRepository(db, LicenseProvider(db)) { "t1" }
        // Products go through the catalog repository, so their unit conversions and price tiers
        // are stored as the app stores them.
        products = listOf("Refresco" to "REF", "Galletas" to "GAL", "Jabón" to "JAB").map { (name, sku) ->
            catalog.createProduct(
                CreateProductRequest(name, sku, null, null, "PIEZA", false, 0.0, null, emptyList(),
                    listOf(UnitConversionInput("PAQUETE", "PIEZA", 12.0)), listOf(PriceTierInput(1.0, null, 15.0))),
            ).getOrThrow().id
        }
        // One generator serves both PurchaseService and InventoryRepository.
        val numbers = DocumentNumberGenerator(db)
        val inventory = InventoryRepository(db, numbers)
        vm = PurchaseViewModel(PurchaseService(db, numbers, inventory), SupplierRepositoryImpl(db), inventory, db, CoroutineScope(Dispatchers.Unconfined))
        // Reload runs once before each test, before any helper action.
        vm.onAction(PurchaseAction.Reload)
    }

    /**
     * A getter, so each access reads the current state rather than a copy from an earlier step.
     */
    private val state get() = vm.state.value

    /**
     * Counts PENDING outbox events of one type.
     */
    private fun queued(type: String) = db.eventQueueQueries.selectByStatus("PENDING").executeAsList().count { it.event_type == type }

    private fun supplier(name: String): String {
        vm.onAction(PurchaseAction.OpenSupplierForm(null))
        vm.onAction(PurchaseAction.FieldChanged(SupplierField.NAME, name))
        vm.onAction(PurchaseAction.Save)
        // single throws unless exactly one saved supplier has this name.
        return state.suppliers.single { it.name == name }.id
    }

    private fun line(query: String, unit: String, quantity: String, cost: String) {
        vm.onAction(PurchaseAction.SetProductQuery(""))
        vm.onAction(PurchaseAction.SearchChanged(query))
        // Each query used ("REF", "GAL", "JAB", "refres") must match exactly one product, or
        // single() throws.
        vm.onAction(PurchaseAction.ProductSelected(state.selectedDraft!!.matches.single()))
        vm.onAction(PurchaseAction.UnitChanged(unit))
        vm.onAction(PurchaseAction.QuantityChanged(quantity))
        vm.onAction(PurchaseAction.CostChanged(cost))
        vm.onAction(PurchaseAction.Close)
    }

    private fun order(supplierId: String, invoice: String, vararg lines: Triple<String, String, String>): String? {
        vm.onAction(PurchaseAction.NewPurchase)
        vm.onAction(PurchaseAction.SetSupplier(supplierId))
        vm.onAction(PurchaseAction.SetInvoiceFolio(invoice))
        // Every line gets a cost of 120 in the chosen unit.
        lines.forEach { (query, unit, quantity) -> line(query, unit, quantity, "120") }
        vm.onAction(PurchaseAction.ConfirmPurchase)
        // Returns null when confirming was refused and the screen did not move to DETAIL, as for
        // an order without lines or a repeated invoice.
        return state.purchase?.id.takeIf { state.screen == Screen.DETAIL }
    }

    @Test
    fun `suppliers are created and edited, each save queued`() {
        val bimbo = supplier("Bimbo")
        supplier("Lala")
        vm.onAction(PurchaseAction.OpenSupplierForm(state.suppliers.single { it.id == bimbo }))
        vm.onAction(PurchaseAction.FieldChanged(SupplierField.RFC, " BIM010101AAA "))
        vm.onAction(PurchaseAction.Save)
        // The RFC typed with spaces around it is stored trimmed; Lala, saved without one, stays
        // null.
        assertEquals(listOf("Bimbo" to "BIM010101AAA", "Lala" to null), state.suppliers.map { it.name to it.rfc })
        // The supplier draft is cleared once the save succeeds.
        assertEquals(null, state.supplierDraft)
        assertEquals(2, queued("SUPPLIER_SAVED"))
    }

    @Test
    fun `an order needs lines, is created with its costs checked against sale prices, edited and cancelled`() {
        val bimbo = supplier("Bimbo")
        // An order with no lines is refused, so order() returns null.
        assertEquals(null, order(bimbo, "A-1"))
        assertEquals("Agrega al menos una partida a la compra", state.error)

        vm.onAction(PurchaseAction.SetProductQuery(""))
        vm.onAction(PurchaseAction.SearchChanged("refres"))
        vm.onAction(PurchaseAction.ProductSelected(state.selectedDraft!!.matches.single()))
        vm.onAction(PurchaseAction.UnitChanged("PAQUETE"))
        vm.onAction(PurchaseAction.QuantityChanged("2"))
        vm.onAction(PurchaseAction.CostChanged("192"))
        // A box of 12 at $192 costs $16 a piece, above the $15 sale price.
        val entry = state.selectedDraft!!
        // Price 1500 less cost 1600 gives a margin of -100; 2 packages at 19200 give 38400.
        assertEquals(listOf(1600L, 1500L, -100L, 38400L), listOf(entry.costCents, entry.priceCents, entry.marginCents, entry.totalCents))
        // The product's one price tier is below the per-piece cost, so it is flagged.
        assertEquals(1, entry.belowCostTiers.size)

        val id = order(bimbo, "A-1", Triple("REF", "PAQUETE", "2"), Triple("GAL", "PIEZA", "10"), Triple("JAB", "PIEZA", "5"))!!
        // 2 packages of 12 are stored as 24 base units; the piece lines stay 10 and 5.
        assertEquals(listOf(24.0, 10.0, 5.0), state.purchase!!.items.map { it.quantityExpectedBase })
        // A confirmed order is created as DRAFT.
        assertEquals("DRAFT", state.purchase!!.status)
        // The same supplier with invoice A-1 again is refused.
        assertEquals(null, order(bimbo, "A-1", Triple("GAL", "PIEZA", "1")))
        assertTrue(state.error!!.startsWith("Ya existe una compra con la factura"))

        vm.onAction(PurchaseAction.EditDraft(id))
        vm.onAction(PurchaseAction.RemoveItem(2))
        vm.onAction(PurchaseAction.ConfirmPurchase)
        // After one line is removed and the draft confirmed again, two lines remain.
        assertEquals(2, state.purchase!!.items.size)

        val second = order(bimbo, "A-2", Triple("GAL", "PIEZA", "1"))!!
        vm.onAction(PurchaseAction.CancelPurchase(second))
        // Sorted so the check does not depend on list order.
        assertEquals(listOf("CANCELLED", "DRAFT"), state.purchases.map { it.status }.sorted())
        // 2 creations (A-1 and A-2), 1 update from the edited draft and 1 cancel.
        assertEquals(listOf(2, 1, 1), listOf("PURCHASE_CREATED", "PURCHASE_UPDATED", "PURCHASE_CANCELLED").map(::queued))
    }

    @Test
    fun `goods are received partly then wholly, raising stock and lots`() {
        val id = order(supplier("Lala"), "F-9", Triple("REF", "PAQUETE", "2"), Triple("GAL", "PIEZA", "10"), Triple("JAB", "PIEZA", "5"))!!
        val lines = state.purchase!!.items
        vm.onAction(PurchaseAction.OpenReception(id))
        // 6 pieces of Jabón against 5 pending is more than the line allows.
        vm.onAction(PurchaseAction.ItemQuantityChanged(lines[2].id, "6"))
        // The draft is already invalid, and submitting it anyway reports the error below.
        assertFalse(state.receiptDraft!!.isValid)
        vm.onAction(PurchaseAction.SubmitReceipt)
        assertEquals("Recibes más de lo pendiente en Jabón", state.error)

        // A blank quantity receives nothing on the Jabón line this time.
        vm.onAction(PurchaseAction.ItemQuantityChanged(lines[2].id, ""))
        // Received in the line's unit: 2 packages of Refresco become 24 in stock below.
        vm.onAction(PurchaseAction.ItemQuantityChanged(lines[0].id, "2"))
        vm.onAction(PurchaseAction.ItemQuantityChanged(lines[1].id, "10"))
        vm.onAction(PurchaseAction.SubmitReceipt)
        // PARTIAL because Jabón is still pending.
        assertEquals("PARTIAL", state.purchase!!.status)
        vm.onAction(PurchaseAction.OpenReception(id))
        vm.onAction(PurchaseAction.ItemQuantityChanged(lines[2].id, "5"))
        vm.onAction(PurchaseAction.SubmitReceipt)
        // COMPLETE once the last 5 arrive, after two receptions.
        assertEquals("COMPLETE", state.purchase!!.status)
        assertEquals(2, state.purchase!!.receptions!!.size)

        assertEquals(listOf(24.0, 10.0, 5.0), products.map { db.stockLevelQueries.selectByProductId(it).executeAsOne().quantity })
        val lot = db.inventoryLotQueries.selectByProduct(products[0]).executeAsList().single()
        // The lot holds all 24 pieces at 1000 cents each, the cost of 120 a package divided by 12.
        assertEquals(24.0 to 1000L, lot.quantity_remaining to lot.unit_cost_cents)
        // One RECEPTION_REGISTERED per submitted receipt; the refused submit queued none.
        assertEquals(2, queued("RECEPTION_REGISTERED"))
    }
}
