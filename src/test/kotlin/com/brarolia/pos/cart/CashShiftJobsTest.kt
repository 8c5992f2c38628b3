/*
 * Drives the cash-shift gate of CashShiftViewModel over a real database through PosFixture,
 * reading the gate from state after each command. Each shift() call builds a fresh view model and
 * evaluates it at once, so what one instance persists shows up in the next: the dismissed prompt,
 * the daily-close setting and an open shift. The clock is the mutable today field, read through a
 * lambda, so reassigning it moves later evaluations to another business day.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.sync.DailyClosePreferences
import com.brarolia.pos.sync.SqlCajaShiftRepository
import java.io.File
import kotlin.test.assertEquals
import kotlin.test.assertIs
import kotlin.test.assertTrue
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class CashShiftJobsTest {
    @TempDir
    lateinit var dir: File
    private val pos by lazy { PosFixture(dir) }
    private val prefs by lazy { DailyClosePreferences(pos.db) }
    private var today = "2024-05-02"

    /**
     * The user defaults to u1; passing another id evaluates the same tenant and register as a
     * different cashier, which is how the mismatch case is reached.
     */
    private fun shift(user: String = "u1") = CashShiftViewModel(SqlCajaShiftRepository(pos.db), prefs, pos.scope) { today }
        .apply { dispatch(ShiftCommand.Evaluate("t1", "caja-1", user, "Ana")) }

    @Test
    fun `with daily close off the shift is only recommended, turning it on asks the opening fund, which opens the shift and queues it`() = runBlocking {
        val vm = shift()
        assertEquals(ShiftState.Recommend, vm.state.value.gate)
        vm.dispatch(ShiftCommand.DismissPrompt)
        // A new instance reports Off, so dismissing the recommendation is stored rather than kept
        // only in the first view model's state.
        assertEquals(ShiftState.Off, shift().state.value.gate)

        vm.dispatch(ShiftCommand.EnableDailyClose)
        assertTrue(DailyClosePreferences(pos.db).isEnabled())
        assertEquals(ShiftState.NeedsOpen, vm.state.value.gate)
        vm.dispatch(ShiftCommand.Open(50000))
        assertEquals(50000L, assertIs<ShiftState.Ready>(vm.state.value.gate).shift.openingFundCents)
        assertEquals(PosOutcome.ShiftOpened, vm.events.first())
        assertTrue("CAJA_SHIFT_OPENED" in pos.queued())
    }

    @Test
    fun `another cashier's shift is respected and a shift of a past day must be closed first, declining leaves the POS`() = runBlocking {
        prefs.setEnabled(true)
        shift().dispatch(ShiftCommand.Open(1000))
        // u1 opened the shift, so u2 is shown the mismatch carrying u1's shift instead of being
        // offered a new one.
        assertEquals("u1", assertIs<ShiftState.CashierMismatch>(shift("u2").state.value.gate).shift.cashierUserId)

        today = "2024-05-03"
        val vm = shift()
        assertEquals("2024-05-02", assertIs<ShiftState.NeedsPriorClose>(vm.state.value.gate).shift.businessDate)
        vm.dispatch(ShiftCommand.CancelPriorClose)
        assertEquals(PosOutcome.ExitPos, vm.events.first())
    }
}
