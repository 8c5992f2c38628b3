/*
 * Drives PromotionStore through PromotionAction dispatches on a real SQLite file and checks what
 * PromotionServiceImpl then offers for pricing. open() creates the schema before each test and
 * seeds a tenant, category cat1 "Bebidas" and product p1 with SKU "GAL-1". start() must run inside
 * runTest so the store's scope shares the test scheduler, and saves, searches and deletes are
 * followed by advanceUntilIdle so their queued work is done before state is read. The tests cover
 * the end-before-start check, category and product scopes, pause and resume, the lock on a used
 * promotion, and deletion.
 */
package com.brarolia.pos.promotion

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.inventory.InventoryRepository
import com.brarolia.pos.promotion.editor.PromotionStore
import com.brarolia.pos.promotion.editor.PromotionStore.PromotionAction
import com.brarolia.pos.shared.api.pricing.PromotionEngine
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import kotlinx.datetime.Clock
import kotlinx.datetime.DateTimeUnit
import kotlinx.datetime.TimeZone
import kotlinx.datetime.plus
import kotlinx.datetime.todayIn
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class PromotionJobsTest {
    @TempDir
    lateinit var dir: File
    private lateinit var db: EnaroDb
    private lateinit var service: PromotionServiceImpl
    private lateinit var store: PromotionStore
    /**
     * Start and end dates use today in the system time zone; now() gives epoch seconds for the
     * service calls.
     */
    private val today = Clock.System.todayIn(TimeZone.currentSystemDefault())
    private fun now() = Clock.System.now().epochSeconds

    @BeforeEach
    fun open() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
        // Seeded before the service is built; cat1's name is what the category promotion reports,
        // and p1's SKU is what the "GAL" search finds.
        db.tenantQueries.upsert("t1", "tienda", "Tienda", "GRATUITO")
        db.cachedCategoryQueries.upsert("cat1", "Bebidas", null, null, 1L, "2026-01-01T00:00:00Z")
        db.cachedProductQueries.upsert("p1", "Galletas", "GAL-1", null, null, "PIEZA", 0L, 0.0, 1L, null, "2026-01-01T00:00:00Z")
        service = PromotionServiceImpl(db)
    }

    private fun TestScope.start() {
        // A StandardTestDispatcher on testScheduler queues launched work until the test advances
        // it, so state read without advancing may still be stale.
        val scope = CoroutineScope(StandardTestDispatcher(testScheduler))
        store = PromotionStore(service, InventoryRepository(db, DocumentNumberGenerator(db)), scope, { "u1" })
        // The second test calls onUiStateChange again after recordUsage so the promotion it
        // reopens reflects that usage.
        store.onUiStateChange()
    }

    /**
     * The end date defaults to 7 days after today; start is always today.
     */
    private fun TestScope.create(name: String, type: String, value: String, pick: () -> Unit, end: String = today.plus(7, DateTimeUnit.DAY).toString()) {
        // A null promotion opens a blank form.
        store.dispatch(PromotionAction.EditPromotion(null))
        store.dispatch(PromotionAction.NameChanged(name))
        store.dispatch(PromotionAction.TypeSelected(type))
        store.dispatch(PromotionAction.ValueChanged(value))
        // pick sets the scope and its target after type and value, running onCategory or
        // onProduct.
        pick()
        store.dispatch(PromotionAction.StartChanged(today.toString()))
        store.dispatch(PromotionAction.EndChanged(end))
        // Saves and publishes, then advances so the save has finished before the caller reads
        // state.
        store.dispatch(PromotionAction.Save(publish = true))
        advanceUntilIdle()
    }

    private fun TestScope.onCategory() {
        // The scope is set before its category is chosen.
        store.dispatch(PromotionAction.ScopeChanged("CATEGORY"))
        store.dispatch(PromotionAction.CategorySelected("cat1"))
    }

    private fun TestScope.onProduct() {
        store.dispatch(PromotionAction.ProductQueryChanged("GAL"))
        // Advances so the product search results are present before single() is read.
        advanceUntilIdle()
        // single() fails unless exactly one product matches "GAL".
        store.dispatch(PromotionAction.PromotionSelectedEvent(store.state.value.form!!.productResults.single()))
    }

    /**
     * Names of the promotions the service finds evaluable at the current second.
     */
    private fun evaluable() = service.listEvaluablePromotions(now()).map { it.candidate.name }

    @Test
    fun `percent and amount promotions apply in a sale until paused, and an end before the start is refused`() = runTest {
        start()
        // The end is yesterday, before the start of today, so the save is refused.
        create("Bebidas 10", "PERCENTAGE", "10", { onCategory() }, end = today.plus(-1, DateTimeUnit.DAY).toString())
        assertEquals("La fecha de fin no puede ser anterior a la de inicio", store.state.value.form?.saveError)
        assertTrue(store.state.value.promotions.isEmpty())
        // Clears the refused form before the next create.
        store.dispatch(PromotionAction.Reset)

        create("Bebidas 10", "PERCENTAGE", "10", { onCategory() })
        create("Galletas 5", "FIXED_AMOUNT", "5.00", { onProduct() })
        val byName = store.state.value.promotions.associateBy { it.name }
        // Both are ACTIVE because they are published with a window that includes today.
        assertEquals(listOf("ACTIVE", "ACTIVE"), byName.values.map { it.status })
        assertEquals("Bebidas", byName.getValue("Bebidas 10").categoryName)
        assertEquals("p1", byName.getValue("Galletas 5").productId)
        // Each published save queues one PROMOTION_UPSERTED event, two in all.
        assertEquals(2, db.eventQueueQueries.selectByStatus("PENDING").executeAsList().count { it.event_type == "PROMOTION_UPSERTED" })

        // What the cart does with them: 10% of a 20.00 line and 5.00 off each of two units.
        val evaluable = service.listEvaluablePromotions(now()).associate { it.candidate.name to it.candidate }
        // Arguments are line total, unit price and quantity in cents and units: 10% of 2000 = 200.
        assertEquals(200L, PromotionEngine.evaluateLine(2000, 1000, 2.0, listOf(evaluable.getValue("Bebidas 10")))?.discountCents)
        // 500 cents off each of 2 units = 1000, whatever the 3000 line total.
        assertEquals(1000L, PromotionEngine.evaluateLine(3000, 1500, 2.0, listOf(evaluable.getValue("Galletas 5")))?.discountCents)

        val galletas = byName.getValue("Galletas 5").id
        // A paused promotion drops out of the evaluable list; ChangePromotionStatus on it brings
        // it back.
        store.dispatch(PromotionAction.PausePromotion(galletas))
        assertEquals(listOf("Bebidas 10"), evaluable())
        store.dispatch(PromotionAction.ChangePromotionStatus(galletas))
        assertEquals(setOf("Bebidas 10", "Galletas 5"), evaluable().toSet())
    }

    @Test
    fun `a promotion used in a sale opens locked, and a deleted one leaves the list`() = runTest {
        start()
        create("Bebidas 10", "PERCENTAGE", "10", { onCategory() })
        val promo = store.state.value.promotions.single()
        store.dispatch(PromotionAction.EditPromotion(promo))
        // A promotion with no usage opens unlocked.
        assertEquals(false, store.state.value.form?.isLocked)

        service.recordUsage(promo.id, 200, now())
        store.onUiStateChange()
        store.dispatch(PromotionAction.EditPromotion(store.state.value.promotions.single()))
        // The same promotion, reread after recordUsage, opens locked.
        assertEquals(true, store.state.value.form?.isLocked)

        store.dispatch(PromotionAction.DeletePromotion(promo.id))
        advanceUntilIdle()
        // Deleting closes the open form and empties the list.
        assertNull(store.state.value.form)
        assertTrue(store.state.value.promotions.isEmpty())
        assertEquals("Promoción eliminada", store.state.value.notice)
    }
}
