/*
 * Drives CustomerViewModel only through intents, over a DbCustomerRepository on a fresh SQLite
 * file. It checks the view model's state and the rows and queued events it leaves in the database.
 * Helpers wrap the intent sequences for starting, saving a form and searching. Each helper ends
 * with advanceUntilIdle, so the state has settled before any assertion. Effects are collected into
 * one list in emission order. The tests cover phone conflicts, edits, search, form validation, a
 * late-finishing load, paged purchase history and deactivation.
 */
package com.brarolia.pos.customer

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.customer.model.CustomerViewModel
import com.brarolia.pos.customer.model.CustomerViewModel.Effect
import com.brarolia.pos.customer.model.CustomerViewModel.Intent
import com.brarolia.pos.customer.model.RecentItemRanker
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CustomerDto
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CustomerJobsTest {
    @TempDir
    lateinit var dir: File
    private lateinit var db: EnaroDb
    private lateinit var vm: CustomerViewModel
    /**
     * Filled by the collector that start launches, and read by the tests to check messages in
     * order.
     */
    private val effects = mutableListOf<Effect>()

    @BeforeEach
    fun open() {
        val driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
    }

    /**
     * Has to run before the other helpers, since it creates vm and dispatches Start for tenant t1.
     */
    private fun TestScope.start() {
        // A scope of its own on the test clock: advanceUntilIdle leaves backgroundScope work alone.
        val scope = CoroutineScope(StandardTestDispatcher(testScheduler))
        vm = CustomerViewModel(DbCustomerRepository(db, RecentItemRanker()), scope)
        scope.launch { vm.effects.collect { effects += it } }
        vm.dispatch(Intent.Start("t1"))
        advanceUntilIdle()
    }

    /**
     * Fills the form in the order a user would: open, name, phone, email, submit. The phone is
     * typed only for a new customer, so an edit keeps the stored number.
     */
    private fun TestScope.save(name: String, phone: String = "", email: String = "", customer: CustomerDto? = null) {
        vm.dispatch(Intent.OpenForm(customer))
        vm.dispatch(Intent.UpdateName(name))
        if (customer == null) vm.dispatch(Intent.UpdatePhone(phone))
        vm.dispatch(Intent.UpdateEmail(email))
        vm.dispatch(Intent.Submit)
        advanceUntilIdle()
    }

    /**
     * Returns the names left in the list once the query has settled, in the order the state holds
     * them.
     */
    private fun TestScope.search(query: String): List<String> {
        vm.dispatch(Intent.Search(query))
        advanceUntilIdle()
        return vm.state.value.customers.map { it.name }
    }

    /**
     * Outbox rows still in PENDING status, where each save's CUSTOMER_UPSERTED event is counted.
     */
    private fun queued() = db.eventQueueQueries.selectByStatus("PENDING").executeAsList()

    @Test
    fun `customers are created, a phone another has is refused, one is edited and all are found`() = runTest {
        start()
        save("Ana López", "+52 55 1234 5678")
        save("Beto Ruiz", "5587654321")
        save("Carla Díaz")
        val ana = vm.state.value.customers.first()
        // Spaces and the +52 prefix are stripped, leaving the ten digits 5512345678.
        assertEquals("5512345678", ana.phoneNormalized)
        // One upsert event per created customer.
        assertEquals(3, queued().count { it.event_type == "CUSTOMER_UPSERTED" })

        // The same number typed another way is refused and the customer who has it is offered.
        save("Ana Dos", "55-1234-5678")
        // Dashes are dropped the same way, so the number equals Ana's. The save is held back as a
        // conflict naming her.
        assertEquals(ana.id, vm.state.value.conflict?.id)
        vm.dispatch(Intent.ConfirmUseExisting)
        advanceUntilIdle()
        assertEquals(ana.id, vm.state.value.detail?.customer?.id)
        // Accepting the existing customer opens her detail and adds no fourth row.
        assertEquals(3, db.customerQueries.selectAll("t1").executeAsList().size)

        // An edit keeps its own phone without a conflict; a pending create is replaced, not added.
        val beto = vm.state.value.customers.first { it.name == "Beto Ruiz" }
        save("Beto Ruiz Soto", customer = beto)
        assertNull(vm.state.value.conflict)
        assertEquals("Beto Ruiz Soto", db.customerQueries.selectById(beto.id).executeAsOne().name)
        assertEquals(3, queued().size)

        // Search matches part of a name regardless of case, part of a phone or the whole
        // normalized phone, and an empty query lists everyone.
        assertEquals(listOf("Carla Díaz"), search("carl"))
        assertEquals(listOf("Beto Ruiz Soto"), search("8765"))
        assertEquals(listOf("Ana López"), search("5512345678"))
        assertEquals(3, search("").size)
        // Three creates and one edit. The conflicting save and the switch to Ana add no Saved
        // effect.
        assertEquals(
            listOf("Cliente registrado", "Cliente registrado", "Cliente registrado", "Cliente actualizado"),
            effects.filterIsInstance<Effect.Saved>().map { it.message },
        )
    }

    @Test
    fun `a slower earlier search does not overwrite the newer query's results`() = runTest {
        start()
        save("Ana López")
        save("Carla Díaz")
        // Delegates everything except listCustomers, which first waits one second of virtual time.
        val repository = DbCustomerRepository(db, RecentItemRanker())
        val slowList = object : CustomerRepository by repository {
            override suspend fun listCustomers(tenantId: String) = delay(1_000).let { repository.listCustomers(tenantId) }
        }
        // A second view model on the test clock, without an effect collector. Start queues the
        // slow list load, and the search is then expected to keep its filtered single result and
        // leave isLoading false. If the later-finishing load won, the list would hold both
        // customers.
        vm = CustomerViewModel(slowList, CoroutineScope(StandardTestDispatcher(testScheduler)))
        vm.dispatch(Intent.Start("t1"))
        assertEquals(listOf("Carla Díaz"), search("carl"))
        assertFalse(vm.state.value.isLoading)
    }

    @Test
    fun `a form without a name or with a bad email stays open and saves nothing`() = runTest {
        start()
        // A blank name counts as missing, and dana.mx is refused as an email. Each failure arrives
        // as ShowError, and casting every collected effect shows no other kind was emitted.
        save(" ")
        save("Dana", email = "dana.mx")
        assertEquals(listOf("El nombre es obligatorio", "El correo no es válido"), effects.map { (it as Effect.ShowError).message })
        assertTrue(vm.state.value.form != null)
        assertTrue(db.customerQueries.selectAll("t1").executeAsList().isEmpty())
    }

    @Test
    fun `deactivation and the detail with its purchases in pages of twenty`() = runTest {
        start()
        save("Ana López", "5512345678")
        val ana = vm.state.value.customers.single()
        // Twenty-one sales of 1000 cents each, all linked to Ana. Each falls on day i % 9 + 1 of
        // the same month, so days 1 to 9 repeat.
        repeat(21) { i ->
            val id = "s$i"
            db.saleQueries.insert(id, "F-$i", "t1", "b1", "r1", "u1", "COMPLETED", 1000, 0, 1000, 0, "2026-03-0${i % 9 + 1}T10:00:00Z", null)
            db.saleQueries.setCustomer(ana.id, id)
        }

        vm.dispatch(Intent.OpenDetail(ana))
        advanceUntilIdle()
        val detail = vm.state.value.detail!!
        // The aggregates cover all 21 sales: count 21, total 21 × 1000 = 21000 cents, and the
        // latest timestamp, which is on day 9 (reached at i = 8 and i = 17).
        assertEquals(CustomerAggregates(21, 21000, "2026-03-09T10:00:00Z"), detail.aggregates)
        // The first page holds twenty, leaving one for LoadMoreSales. The set of ids afterwards
        // shows the second page adds that sale without repeating any.
        assertEquals(20, detail.sales.size)
        assertTrue(detail.canLoadMore)
        vm.dispatch(Intent.LoadMoreSales)
        advanceUntilIdle()
        assertEquals(21, vm.state.value.detail!!.sales.map { it.saleId }.toSet().size)
        assertFalse(vm.state.value.detail!!.canLoadMore)

        // Deactivation keeps the customer in the list, flagged inactive, and reports Cliente
        // desactivado.
        vm.dispatch(Intent.ToggleActive(ana.id, false))
        advanceUntilIdle()
        assertFalse(vm.state.value.customers.single().isActive)
        assertEquals("Cliente desactivado", (effects.last() as Effect.Saved).message)
    }
}
