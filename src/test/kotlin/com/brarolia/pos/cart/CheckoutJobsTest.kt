/*
 * Runs whole sales from cart to checkout against the PosFixture database and checks what each
 * confirmed sale leaves behind: the stored sale with folio, payments and change, lower stock and
 * lot consumption, promotion counters, pending sync events, tier marks read by the wholesale
 * report, and quick-sale tiles. A CartViewModel builds the cart, then a CheckoutViewModel takes
 * that cart, a payment method and the amount as typed, and emits SaleConfirmed on its effects
 * flow. The cart view model is started again with Start before the next sale, since a confirmed
 * sale removes its cart.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.catalog.cache.CatalogRepository
import com.brarolia.pos.category.PriceTierRepository
import com.brarolia.pos.category.PriceTierRepositoryImpl
import com.brarolia.pos.core.db.TransactionRunner
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.inventory.InventoryLotLedger
import com.brarolia.pos.promotion.PromotionServiceImpl
import com.brarolia.pos.reports.WholesaleReportRepository
import com.brarolia.pos.shared.api.dto.PaymentMethod
import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.shared.api.dto.SaleEventEnvelopeDto
import com.brarolia.pos.sync.CajaSessionClaimer
import com.brarolia.pos.sync.DeviceLockState
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.sync.QuickSaleRepository
import com.brarolia.pos.sync.SqlOutboxRepository
import com.brarolia.pos.sync.SqlSaleRepository
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.Json
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CheckoutJobsTest {
    @TempDir
    lateinit var dir: File
    private val pos by lazy { PosFixture(dir) }
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * The session claimer always grants the device, so confirmation never waits on a lock; prices
     * stays null unless a test needs tier marks.
     */
    private fun checkout(prices: PriceTierRepository? = null) = CheckoutViewModel(
        pos.scope, pos.cartRepository,
        object : CajaSessionClaimer { override suspend fun claimSession(evict: Boolean) = DeviceLockState.Granted },
        SqlSaleRepository(pos.db), pos.inventory, SqlOutboxRepository(pos.db), TransactionRunner(pos.db), json,
        "t1", "u1", "caja-1", DocumentNumberGenerator(pos.db), PromotionServiceImpl(pos.db), prices,
    )

    /**
     * A by-weight line is added with quantity zero and gets its weight from a separate
     * ConfirmWeight intent; other lines carry the quantity directly.
     */
    private fun CartViewModel.add(id: String, quantity: Double, unit: String = "PIEZA", byWeight: Boolean = false) {
        handleIntent(SaleIntent.AddToCart(id, "Producto $id", "SKU-$id", unit, byWeight, quantity = if (byWeight) 0.0 else quantity))
        if (byWeight) handleIntent(SaleIntent.ConfirmWeight(quantity))
    }

    private fun CheckoutViewModel.pay(cart: CartViewModel, method: PaymentMethod, cash: String): CheckoutViewModel.SaleEffect.SaleConfirmed {
        // Opens checkout on the active cart together with the customer set on its open sale, so a
        // customer chosen in the cart reaches the sale even when an earlier open passed null.
        open(cart.state.value.cart!!, cart.state.value.openSales.single { it.cartId == cart.state.value.activeCartId }.customerId)
        updatePayment(method, cash)
        confirmSale()
        // Takes the first effect and casts it, so a refusal or any other effect fails the test
        // here with a cast error.
        return runBlocking { effects.first() } as CheckoutViewModel.SaleEffect.SaleConfirmed
    }

    @Test
    fun `a cash sale is refused below the total, then completed with folio, payment, change, stock and lots down, promotion usage and events queued`() {
        // Tier pairs are minimum quantity to price: ref costs 20.0 each from 1 and 15.0 each from
        // 10.
        pos.product("ref", tiers = listOf(1.0 to 20.0, 10.0 to 15.0), stock = 30.0, costCents = 800)
        pos.product("queso", unit = "KILO", byWeight = true, tiers = listOf(0.0 to 80.0), stock = 10.0, costCents = 5000)
        pos.product("gal", tiers = listOf(1.0 to 10.0), stock = 5.0)
        pos.db.promotionQueries.insert("p1", "10% galletas", null, "PERCENTAGE", 10.0, "PRODUCT", "gal", null, "PUBLISHED", 1, 0, 4_000_000_000_000, null, null, "u1", 0, 0)
        val cart = pos.cartViewModel()
        cart.add("ref", 10.0)
        cart.add("queso", 0.5, "KILO", byWeight = true)
        cart.add("gal", 1.0)
        cart.handleIntent(SaleIntent.SetSaleCustomer("cliente-1"))
        val cartId = cart.state.value.activeCartId!!
        // 10 ref at 15.0 is 150.00, 0.5 kg of queso at 80.0 is 40.00 and 1 gal at 10.0 is 10.00, a
        // 200.00 subtotal; the 10% promotion on gal takes 1.00, giving 19900 cents.
        assertEquals(19900L, cart.state.value.cart!!.totalCents)

        val vm = checkout()
        vm.open(cart.state.value.cart!!, null)
        vm.updatePayment(PaymentMethod.CASH, "150")
        // 150 received is below the 199.00 total, so confirmation is refused and the sale is then
        // taken through pay with 200.
        vm.confirmSale()
        assertEquals("El monto recibido no cubre el total", vm.uiState.value.error)
        val done = vm.pay(cart, PaymentMethod.CASH, "200")

        assertEquals("SF-Ccaja-1-N0001", done.folio)
        val sale = SqlSaleRepository(pos.db).findById(done.saleId)!!
        // 200.00 received on a 199.00 total leaves 100 cents change, while the recorded cash
        // payment is the total, not the amount handed over.
        assertEquals(listOf(20000L, 100L, 19900L, 100L), listOf(sale.subtotalCents, sale.discountCents, sale.totalCents, sale.changeCents))
        assertEquals(listOf(PaymentMethod.CASH to 19900L), sale.payments.map { it.method to it.amountCents })
        assertEquals("cliente-1", sale.customerId)
        // Each stock drops by the sold quantity, 30 - 10, 10 - 0.5 and 5 - 1, with one lot
        // consumption row per line.
        assertEquals(listOf(20.0, 9.5, 4.0), listOf(pos.stock("ref"), pos.stock("queso"), pos.stock("gal")))
        assertEquals(3, pos.db.lotConsumptionQueries.selectBySale(done.saleId).executeAsList().size)
        assertEquals(1L to 100L, pos.db.promotionQueries.selectById("p1").executeAsOne().let { it.current_applications to it.current_discount_cents })
        assertTrue(pos.queued().containsAll(listOf("SALE_CREATED", "LOT_CONSUMED", "PROMOTION_USAGE_INCREMENTED")))
        val event = pos.db.eventQueueQueries.selectByStatus("PENDING").executeAsList().single { it.event_type == "SALE_CREATED" }
        val envelope = json.decodeFromString(SaleEventEnvelopeDto.serializer(), event.payload)
        assertEquals(done.folio, json.decodeFromJsonElement(SaleDto.serializer(), envelope.payload).folio)
        assertNull(pos.db.cartQueries.selectById(cartId).executeAsOneOrNull())
        cart.handleIntent(SaleIntent.Start("u1", "t1", "caja-1"))
        assertTrue(cart.state.value.cart!!.lines.isEmpty())
    }

    @Test
    fun `a card sale is taken for the exact total and the next folio follows, under the block policy a sale beyond the stock is refused`() = runBlocking {
        pos.product("ref", tiers = listOf(1.0 to 20.0), stock = 3.0)
        val cart = pos.cartViewModel()
        val vm = checkout()
        cart.add("ref", 1.0)
        // An exact cash payment of 20 sells one ref, leaving 2 of the 3 in stock and taking folio
        // N0001.
        vm.pay(cart, PaymentMethod.CASH, "20")
        cart.handleIntent(SaleIntent.Start("u1", "t1", "caja-1"))
        cart.add("ref", 3.0)
        // The block policy is set after the lines were added, yet it is applied at confirmation: 3
        // asked for exceed the 2 left, so the sale is refused with the product name in the
        // message.
        pos.inventory.saveProductStockPolicy("ref", "BLOCK")
        vm.open(cart.state.value.cart!!, null)
        vm.updatePayment(PaymentMethod.CARD, "")
        vm.confirmSale()
        assertEquals("Sin stock suficiente de Producto ref", vm.uiState.value.error)
        cart.handleIntent(SaleIntent.UpdateLineQuantity(cart.state.value.cart!!.lines.single().lineId, "ref", 1.0, 2.0))
        // An empty amount is passed for card; the payment recorded is the exact total of 2 at
        // 20.0, with no change, and the folio counter moves to N0002.
        val second = vm.pay(cart, PaymentMethod.CARD, "")
        assertEquals("SF-Ccaja-1-N0002", second.folio)
        val sale = SqlSaleRepository(pos.db).findById(second.saleId)!!
        assertEquals(listOf(PaymentMethod.CARD to 4000L), sale.payments.map { it.method to it.amountCents })
        assertEquals(0L, sale.changeCents)
    }

    @Test
    fun `a sale line keeps the mark of the tier that priced it, and the wholesale report splits by it`() = runBlocking {
        pos.product("arroz", tiers = listOf(1.0 to 25.0, 12.0 to 22.0), stock = 20.0)
        pos.product("sal", tiers = listOf(1.0 to 10.0), stock = 5.0)
        val cart = pos.cartViewModel()
        // The other tests leave prices null; here a real tier repository is passed so the lines
        // carry the tier that priced them.
        val vm = checkout(PriceTierRepositoryImpl(CatalogRepository(pos.db, LicenseProvider(pos.db)) { "t1" }, InventoryLotLedger(pos.db)))
        // 12 arroz reach the second tier at 22.0 each; sal has a single tier and is stored with no
        // mark.
        cart.add("arroz", 12.0)
        cart.add("sal", 1.0)
        val first = vm.pay(cart, PaymentMethod.CASH, "300")
        cart.handleIntent(SaleIntent.Start("u1", "t1", "caja-1"))
        // Two arroz stay below 12, so the second sale prices them at 25.0 and marks them RETAIL.
        cart.add("arroz", 2.0)
        val second = vm.pay(cart, PaymentMethod.CASH, "50")
        val sales = SqlSaleRepository(pos.db)
        assertEquals(setOf("arroz" to "WHOLESALE", "sal" to null), sales.findById(first.saleId)!!.lines.map { it.productId to it.tierApplied }.toSet())
        assertEquals("RETAIL", sales.findById(second.saleId)!!.lines.single().tierApplied)
        // Behind the plan's report check, as the report screen calls it.
        val today = java.time.LocalDate.now().toString()
        val report = WholesaleReportRepository(pos.db).getWholesaleReport(today, today)
        // Wholesale is 12 at 22.0, 26400 cents; retail is 2 arroz at 25.0 plus the unmarked sal at
        // 10.0, 6000 cents, so lines with no mark count on the retail side.
        assertEquals(26400L to 6000L, report.totalWholesaleCents to report.totalRetailCents)
    }

    @Test
    fun `quick-sale tiles show pinned products first, then the most sold, pins toggle and search leaves out shown tiles`() = runBlocking {
        listOf("a", "b", "c").forEach { pos.product(it, tiers = listOf(1.0 to 10.0), stock = 10.0) }
        val cart = pos.cartViewModel()
        cart.add("b", 3.0)
        checkout().pay(cart, PaymentMethod.CASH, "30")
        val tiles = QuickSaleRepository(pos.db)
        tiles.pinProduct("c")
        // Pinned c comes before sold b; a, neither pinned nor sold, is left off the tiles.
        assertEquals(listOf("c" to true, "b" to false), tiles.buildProductList("t1", "caja-1").map { it.productId to it.isPinned })
        assertEquals(listOf("a"), tiles.searchProducts("Producto", setOf("b", "c")).map { it.productId })
        // togglePin returns the new pin state, so unpinning c returns false, and c then drops out
        // because it has no sales.
        assertEquals(false, tiles.togglePin("c"))
        assertEquals(listOf("b"), tiles.buildProductList("t1", "caja-1").map { it.productId })
    }
}
