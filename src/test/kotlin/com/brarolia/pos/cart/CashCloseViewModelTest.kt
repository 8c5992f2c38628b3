/*
 * Checks CashCloseViewModel against a file-backed SQLite database: computing the drawer
 * difference, the timed two-step close, the folio, stamping sales, queueing events, close history
 * paging and the missing-documents hint. viewModel() builds it over the SQL repositories with a
 * fixed business date and a DaySealSyncer whose HTTP engine throws on any request. It then sends
 * Start for t1/caja-1/u1 and waits for loading. Timing is run on virtual time through
 * advanceTimeBy, so the two-second confirmation gate is tested exactly.
 */
package com.brarolia.pos.cart

import app.cash.sqldelight.driver.jdbc.sqlite.JdbcSqliteDriver
import com.brarolia.pos.cart.CashCloseViewModel.CashCloseEffect
import com.brarolia.pos.cart.CashCloseViewModel.CashCloseIntent
import com.brarolia.pos.cart.CashCloseViewModel.DaySealState
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.DaySealAckDto
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.sync.SqlCajaShiftRepository
import com.brarolia.pos.sync.SqlCashRegisterCloseRepository
import com.brarolia.pos.sync2.DayManifestBuilder
import com.brarolia.pos.sync2.DaySealSyncer
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertFalse
import kotlin.test.assertIs
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CashCloseViewModelTest {
    @TempDir
    lateinit var dir: File
    /**
     * Kept so that each test can close the database connection afterwards.
     */
    private lateinit var driver: JdbcSqliteDriver
    private lateinit var db: EnaroDb
    /**
     * Lazy because db is assigned only in open(), after the instance is built.
     */
    private val closes by lazy { SqlCashRegisterCloseRepository(db) }

    @BeforeEach
    fun open() {
        driver = JdbcSqliteDriver("jdbc:sqlite:" + File(dir, "enaro.db").absolutePath)
        EnaroDb.Schema.create(driver)
        db = EnaroDb(driver)
    }

    @AfterEach
    fun close() = driver.close()

    /**
     * Inserts a COMPLETED sale of the given cents with one payment of the same amount and method.
     */
    private fun sale(id: String, method: String, cents: Long) {
        db.saleQueries.insert(id, "F-$id", "t1", "t1", "caja-1", "u1", "COMPLETED", cents, 0, cents, 0, "2026-12-16T15:00:00Z", null)
        db.paymentQueries.insert("p-$id", id, method, cents, "2026-12-16T15:00:00Z")
    }

    // Free plan: the day seal stays local, so the engine must never be called.
    private fun TestScope.viewModel() = CashCloseViewModel(
        SqlCashRegisterCloseRepository(db), SqlCajaShiftRepository(db), DocumentNumberGenerator(db),
        DaySealSyncer(db, HttpClient(MockEngine { error("no HTTP on the free plan") }), "http://127.0.0.1:8787",
            LicenseProvider(db), DayManifestBuilder(db), backupAction = {}),
        this, { "2026-12-16" },
    ).also {
        // Start loads the shift data; advanceUntilIdle makes that loading finish before the view
        // model is returned.
        it.handleIntent(CashCloseIntent.Start("t1", "t1", "caja-1", "u1"))
        advanceUntilIdle()
    }

    @Test
    fun `a count 10 short closes with its folio after the 2-second confirm and queues the event`() = runTest {
        sale("s1", "CASH", 15_000)
        sale("s2", "CARD", 8_000)
        SqlCajaShiftRepository(db).openShift("t1", "t1", "caja-1", "u1", "Ana", 5_000, "2026-12-16")
        val vm = viewModel()
        // Expected cash is the 5000 opening fund plus the 15000 cash sale. The 8000 card sale does
        // not enter the drawer.
        assertEquals(20_000, vm.state.value.shiftSummary!!.expectedInDrawerCents)

        // 190.00 counted is 19000 cents, and 19000 − 20000 gives −1000.
        vm.handleIntent(CashCloseIntent.UpdateCountedCash("190.00"))
        assertEquals(-1_000, vm.state.value.cashDifferenceCents)
        vm.handleIntent(CashCloseIntent.RequestClose)
        // At 1.5 s the confirm button is not yet enabled, so this ConfirmClose does nothing.
        advanceTimeBy(1_500)
        vm.handleIntent(CashCloseIntent.ConfirmClose)
        runCurrent()
        assertFalse(vm.state.value.closeCompleted)
        // At 2.1 s in total the two-second gate has passed and the button is enabled.
        advanceTimeBy(600)
        assertTrue(vm.state.value.confirmButtonEnabled)
        // A double tap closes the shift once.
        vm.handleIntent(CashCloseIntent.ConfirmClose)
        vm.handleIntent(CashCloseIntent.ConfirmClose)
        advanceUntilIdle()

        val close = vm.state.value.completedClose!!
        // The first close for caja-1 gets sequence number 0001.
        assertEquals("CC-Ccaja-1-N0001", close.folio)
        // The grand total is 15000 cash plus 8000 card, which is 23000.
        assertEquals(listOf(-1_000L, 8_000L, 23_000L, 5_000L), listOf(close.cashDifferenceCents, close.cardTotalCents, close.grandTotalCents, close.openingFundCents))
        assertEquals(close, closes.getRegisterClose(close.id))
        // Sales of every method are stamped with the close id, so later summaries skip them.
        assertEquals(close.id, db.saleQueries.selectById("s2").executeAsOne().cash_close_id)
        assertNull(SqlCajaShiftRepository(db).getOpenShift("t1", "caja-1"))
        val event = db.eventQueueQueries.selectByStatus("PENDING").executeAsList().single { it.event_type == "CASH_REGISTER_CLOSED" }
        assertTrue(close.id in event.payload)
        // The close is persisted, the shift is closed and a pending CASH_REGISTER_CLOSED event
        // carries its id.
        assertIs<CashCloseEffect.CloseCompleted>(vm.events.first())
        // On the free plan the seal is not sent, so it stays NotVerified.
        assertIs<DaySealState.NotVerified>(vm.state.value.seal)

        // A new shift summary starts from zero: the closed sales are not counted again.
        vm.handleIntent(CashCloseIntent.LoadShiftData)
        advanceUntilIdle()
        assertEquals(0, vm.state.value.shiftSummary!!.salesCount)
    }

    @Test
    fun `an empty or malformed count is refused before any confirmation`() = runTest {
        sale("s1", "CASH", 15_000)
        val vm = viewModel()
        // With no count entered, the close is refused with an error and no confirmation is shown.
        vm.handleIntent(CashCloseIntent.RequestClose)
        assertEquals(CashCloseEffect.ShowError("Ingrese el efectivo contado"), vm.events.first())
        assertFalse(vm.state.value.showConfirmation)

        // "150.5" is accepted. The three-decimal and negative inputs are rejected, and the text
        // stays "150.5".
        vm.handleIntent(CashCloseIntent.UpdateCountedCash("150.5"))
        vm.handleIntent(CashCloseIntent.UpdateCountedCash("150.555"))
        vm.handleIntent(CashCloseIntent.UpdateCountedCash("-3"))
        assertEquals("150.5", vm.state.value.cashCountedText)
        // No shift fund was opened, so 15000 is expected and 15050 counted gives 50.
        assertEquals(50, vm.state.value.cashDifferenceCents)

        // Dismissing the dialog before the 2 s never enables the confirm button.
        vm.handleIntent(CashCloseIntent.RequestClose)
        // Dismissing before two seconds cancels the pending enable, so even after idle the button
        // stays disabled.
        vm.handleIntent(CashCloseIntent.DismissConfirmation)
        advanceUntilIdle()
        assertFalse(vm.state.value.confirmButtonEnabled)
    }

    @Test
    fun `history lists past closes 20 at a time and opens one`() = runTest {
        // Twenty-one closes, ending on days 1 to 21, so c20 is the newest.
        repeat(21) { i ->
            closes.closeRegister(
                "c$i", "CC-$i", "t1", "caja-1", "u1", "t1", "2026-12-01T08:00:00Z", "2026-12-%02dT20:00:00Z".format(i + 1),
                0, 0, 0, 0, 0, 0, 0, null, emptyList(), 0, 0, 0, 0, 0, null, null,
            )
        }
        val vm = viewModel()
        vm.handleIntent(CashCloseIntent.ShowHistory)
        advanceUntilIdle()
        // The first page holds 20 closes, newest first, while the total still counts all 21.
        assertEquals(20, vm.state.value.history.size)
        assertEquals(21, vm.state.value.historyTotalCount)
        assertEquals("c20", vm.state.value.history.first().id)

        // The next page appends the oldest, c0.
        vm.handleIntent(CashCloseIntent.LoadMoreHistory)
        advanceUntilIdle()
        assertEquals("c0", vm.state.value.history.last().id)

        // Selecting a close by id loads it in full, folio included.
        vm.handleIntent(CashCloseIntent.SelectHistoryClose("c7"))
        advanceUntilIdle()
        assertEquals("CC-7", vm.state.value.selectedHistoryClose?.folio)
    }

    @Test
    fun `the missing-documents hint names each short family`() {
        // Each Family holds a name, an expected count and a received count, so SALES is short by
        // 2, INVENTORY_LOTS and NEW_FAMILY by 1 each, and CUSTOMERS by none.
        val ack = DaySealAckDto(
            sealed = false, expectedCount = 9, missingCount = 4,
            families = listOf(
                DaySealAckDto.Family("SALES", 5, 3),
                DaySealAckDto.Family("CUSTOMERS", 2, 2),
                DaySealAckDto.Family("INVENTORY_LOTS", 1, 0),
                DaySealAckDto.Family("NEW_FAMILY", 1, 0),
            ),
        )
        // Families with nothing missing are left out. Known families take a singular or plural
        // noun, an unknown one keeps its raw name, and the parts are joined with commas and "y".
        assertEquals("2 ventas, 1 lote y 1 NEW_FAMILY", CashCloseViewModel.describeMissingFamilies(ack))
    }
}
