/*
 * Drives the sale screen's view models over PosFixture: product search by name and barcode, cart
 * lines with price tiers, weights and units, several open sales, and the price fix that must come
 * before checkout. Each test adds products through the fixture and then sends SaleIntents to a
 * CartViewModel, mostly checking its state synchronously. Effects are read from pos.effects with
 * tryReceive, so each read takes the next pending effect without waiting. runBlocking appears only
 * where the search needs real time to pass.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.catalog.cache.CatalogRepository
import com.brarolia.pos.category.PriceTierRepositoryImpl
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.inventory.InventoryLotLedger
import com.brarolia.pos.sync.ParallelSalesSettings
import com.brarolia.pos.sync.ProductSearchRepository
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CartJobsTest {
    @TempDir
    lateinit var dir: File
    /**
     * Lazy because dir is injected after the test instance is built, so the fixture must not be
     * created in the constructor.
     */
    private val pos by lazy { PosFixture(dir) }

    /**
     * single() throws unless exactly one line holds the product, which also checks that repeated
     * adds merge into one line.
     */
    private fun CartViewModel.line(productId: String) = state.value.cart!!.lines.single { it.productId == productId }

    /**
     * A weighed product is added with quantity 0, so the view model asks for the weight instead of
     * adding a line.
     */
    private fun CartViewModel.add(id: String, byWeight: Boolean = false, unit: String = "PIEZA") =
        handleIntent(SaleIntent.AddToCart(id, "Producto $id", "SKU-$id", unit, byWeight, quantity = if (byWeight) 0.0 else 1.0))

    @Test
    fun `a product found by name or barcode is added, changed in quantity (wholesale tier) and unit, removed, and the cart cleared`() = runBlocking {
        // Tiers are (minimum quantity, price) pairs: 15.00 from one piece and 12.00 from twelve.
        pos.product("ref", barcode = "7501000000001", tiers = listOf(1.0 to 15.0, 12.0 to 12.0))
        // A PAQUETE equals 12 PIEZA, so the line can offer a package unit with factor 12.
        pos.db.cachedUnitConversionQueries.upsert("c1", "ref", "PAQUETE", "PIEZA", 12.0)
        val search = PosSearchViewModel(ProductSearchRepository(pos.db), pos.scope)
        search.dispatch(SearchIntent.UpdateQuery("producto r"))
        // Waits real time so that the query has produced its results before they are read.
        delay(500)
        // The 15.00 base price shows as 1500 cents.
        assertEquals(listOf(1500L), search.searchState.value.results.map { it.basePriceCents })
        // The trailing newline acts as the scanner's enter key, selecting the product whose
        // barcode matches.
        search.dispatch(SearchIntent.ScannerSubmit("7501000000001\n"))
        assertEquals("ref", (search.effects.first() as SearchEffect.ScannerProductSelected).product.id)

        val vm = pos.cartViewModel()
        vm.add("ref")
        vm.add("ref")
        // Two adds merge into quantity 2 at 1500 each, so the line total is 3000.
        assertEquals(2.0 to 3000L, vm.line("ref").let { it.quantity to it.lineTotalCents })
        // Quantity 12 reaches the second tier: 12 × 1200 = 14400.
        vm.handleIntent(SaleIntent.UpdateLineQuantity(vm.line("ref").lineId, "ref", 1.0, 12.0))
        assertEquals(1200L to 14400L, vm.line("ref").let { it.unitPriceCents to it.lineTotalCents })
        val box = vm.state.value.availableUnits.getValue("ref").single { it.unit == "PAQUETE" }
        // Twelve pieces become one package of factor 12, and the total stays 14400.
        vm.handleIntent(SaleIntent.UpdateLineUnit(vm.line("ref").lineId, "ref", box.unit, box.factor, 12.0))
        assertEquals(Triple("PAQUETE", 1.0, 14400L), vm.line("ref").let { Triple(it.selectedUnit, it.quantity, it.lineTotalCents) })
        vm.handleIntent(SaleIntent.RemoveLine(vm.line("ref").lineId))
        assertTrue(vm.state.value.cart!!.lines.isEmpty())

        vm.add("ref")
        vm.handleIntent(SaleIntent.RequestClearCart)
        assertTrue(vm.state.value.showClearConfirmation)
        vm.handleIntent(SaleIntent.ConfirmClearCart)
        assertTrue(vm.state.value.cart!!.lines.isEmpty())
        // Drains every pending effect; the last one is CartCleared.
        assertEquals(SaleEffect.CartCleared, generateSequence { pos.effects.tryReceive().getOrNull() }.last())
    }

    @Test
    fun `a product sold by weight asks its weight and is priced by it, no weight keeps the dialog open`() {
        pos.product("queso", unit = "KILO", byWeight = true, tiers = listOf(0.0 to 80.0))
        val vm = pos.cartViewModel()
        vm.add("queso", byWeight = true, unit = "KILO")
        // The weight dialog carries the tier price of 80.0 per kilo.
        assertEquals(80.0, vm.state.value.weightDialogProduct!!.basePrice)
        // A zero weight is refused: the dialog stays open and no line is added.
        vm.handleIntent(SaleIntent.ConfirmWeight(0.0))
        assertTrue(vm.state.value.showWeightDialog)
        vm.handleIntent(SaleIntent.ConfirmWeight(1.25))
        assertFalse(vm.state.value.showWeightDialog)
        // 1.25 × 8000 cents = 10000.
        assertEquals(1.25 to 10000L, vm.line("queso").let { it.quantity to it.lineTotalCents })
    }

    @Test
    fun `up to four sales stay open, switch and close, with parallel sales off no sale is added`() {
        pos.product("ref", tiers = listOf(1.0 to 10.0))
        val vm = pos.cartViewModel()
        val first = vm.state.value.activeCartId!!
        vm.add("ref")
        // Each added product hands the focus back to the search field.
        assertEquals(SaleEffect.FocusSearchBar, pos.effects.tryReceive().getOrThrow())
        // Three more sales fill slots 1 to 4, and the newest sale becomes active with an empty
        // cart.
        repeat(3) { vm.handleIntent(SaleIntent.NewSale) }
        assertEquals(listOf(1, 2, 3, 4), vm.state.value.openSales.map { it.slot })
        assertTrue(vm.state.value.cart!!.lines.isEmpty())
        // A fifth sale is refused with SaleLimitReached.
        vm.handleIntent(SaleIntent.NewSale)
        assertEquals(SaleEffect.SaleLimitReached, pos.effects.tryReceive().getOrThrow())

        vm.handleIntent(SaleIntent.SelectSaleSlot(1))
        assertEquals(first, vm.state.value.activeCartId)
        assertEquals(1, vm.state.value.cart!!.lines.size)
        // openSales[1] is slot 2, so after confirming, slots 1, 3 and 4 remain and the active sale
        // stays the first.
        vm.handleIntent(SaleIntent.RequestCloseSale(vm.state.value.openSales[1].cartId))
        vm.handleIntent(SaleIntent.ConfirmCloseSale)
        assertEquals(listOf(1, 3, 4), vm.state.value.openSales.map { it.slot })
        assertEquals(first, vm.state.value.activeCartId)

        // The setting is stored in the database, so a new view model reads it. NewSale then adds
        // nothing, while the three sales already open remain listed.
        ParallelSalesSettings(pos.db).setEnabled(false)
        val single = pos.cartViewModel()
        single.handleIntent(SaleIntent.NewSale)
        assertFalse(single.state.value.parallelSalesEnabled)
        assertEquals(3, single.state.value.openSales.size)
    }

    @Test
    fun `a line under cost opens the price fix before charging, the saved price reprices the line and checkout opens`() {
        // The cost of 1200 cents is above the single tier price of 1000, so that tier sells at a
        // loss.
        pos.product("ref", tiers = listOf(1.0 to 10.0), stock = 5.0, costCents = 1200)
        // CatalogRepository gets its tenant from a lambda that always returns "t1".
        val prices = PriceTierRepositoryImpl(CatalogRepository(pos.db, LicenseProvider(pos.db)) { "t1" }, InventoryLotLedger(pos.db))
        val vm = pos.cartViewModel(prices)
        vm.add("ref")
        assertEquals(SaleEffect.FocusSearchBar, pos.effects.tryReceive().getOrThrow())
        // Checkout is held: priceFix lists the cost and the offending tier ref-t0, and no effect
        // is sent.
        vm.handleIntent(SaleIntent.RequestCheckout)
        val fix = vm.state.value.priceFix!!
        assertEquals(1200L to listOf("ref-t0"), fix.costCents to fix.offenders.map { it.tier.id })
        assertTrue(pos.effects.tryReceive().isFailure)

        // Saving 15.00 for that tier clears the fix, reprices the line and the sale total to 1500,
        // and only then sends OpenCheckout.
        vm.handleIntent(SaleIntent.SavePriceFix(mapOf("ref-t0" to 15.0)))
        assertNull(vm.state.value.priceFix)
        assertEquals(1500L, vm.line("ref").unitPriceCents)
        assertEquals(1500L, vm.state.value.openSales.single { it.cartId == vm.state.value.activeCartId }.totalCents)
        assertEquals(SaleEffect.OpenCheckout, pos.effects.tryReceive().getOrThrow())
    }
}
