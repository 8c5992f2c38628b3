/*
 * Decides whether the cashier may use the POS based on the current cash shift, and opens a new
 * shift when one is needed. dispatch routes each ShiftCommand. evaluate stores the tenant,
 * register and cashier context, then computes the gate from the cash-drawer toggle and the
 * repository. open reuses that stored context. state carries the gate, the suggested fund and the
 * opening flag, while events carries one-off outcomes. Evaluate should come first, because Open
 * and EnableDailyClose read the stored ids, which start empty.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.sync.CajaShiftRepository
import com.brarolia.pos.sync.ToggleState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/** Gestiona la evaluación y apertura del turno de caja. */
class CashShiftViewModel(
  private val repository: CajaShiftRepository,
  private val cashDrawerSession: ToggleState,
  private val scope: CoroutineScope,
  private val todayProvider: () -> String = ::todayIso,
) {
  private val mutableState = MutableStateFlow(ShiftUiState())
  val state: StateFlow<ShiftUiState> = mutableState.asStateFlow()
  /**
   * Buffered, so trySend from dispatch does not suspend; receiveAsFlow hands each event to a
   * single collector.
   */
  private val eventChannel = Channel<PosOutcome>(Channel.BUFFERED)
  val events: Flow<PosOutcome> = eventChannel.receiveAsFlow()

  /**
   * Set by the most recent Evaluate and reused by later commands.
   */
  private var tenantId = ""
  private var registerId = ""
  private var cashierUserId = ""
  private var cashierName = ""

  fun dispatch(command: ShiftCommand) {
    when (command) {
      is ShiftCommand.Evaluate -> evaluate(command)
      is ShiftCommand.Open -> open(command.openingFundCents)
      ShiftCommand.EnableDailyClose -> {
        cashDrawerSession.setEnabled(true)
        // Re-runs evaluation with the stored context so the gate moves past Recommend to a
        // repository-based state.
        evaluate(ShiftCommand.Evaluate(tenantId, registerId, cashierUserId, cashierName))
      }
      ShiftCommand.DismissPrompt -> {
        // Once visible, evaluations while the toggle is disabled yield Off instead of Recommend.
        cashDrawerSession.setVisible(true)
        mutableState.value = mutableState.value.copy(gate = ShiftState.Off)
      }
      ShiftCommand.CancelOpen -> eventChannel.trySend(PosOutcome.ExitPos)
      ShiftCommand.CancelPriorClose -> eventChannel.trySend(PosOutcome.ExitPos)
      ShiftCommand.AcknowledgeCashierMismatch -> eventChannel.trySend(PosOutcome.ExitPos)
    }
  }

  private fun evaluate(command: ShiftCommand.Evaluate) {
    tenantId = command.tenantId
    registerId = command.registerId
    cashierUserId = command.cashierUserId
    cashierName = command.cashierName

    // While disabled, the repository is never queried.
    if (!cashDrawerSession.isEnabled()) {
      mutableState.value =
        mutableState.value.copy(
          gate = if (cashDrawerSession.isVisible()) ShiftState.Off else ShiftState.Recommend,
        )
      return
    }

    // Set before launching, so collectors see Loading until the lookup finishes.
    mutableState.value = mutableState.value.copy(gate = ShiftState.Loading)
    scope.launch {
      val open = repository.getOpenShift(tenantId, registerId)
      // Sin turno abierto se sugiere el fondo del último turno cerrado.
      val suggested =
        open?.openingFundCents ?: repository.getLastClosedShift(tenantId, registerId)?.openingFundCents ?: 0L
      // A stale date is checked before the cashier, so an old shift opened by someone else gives
      // NeedsPriorClose, not CashierMismatch.
      val gate =
        when {
          open == null -> ShiftState.NeedsOpen
          // Fechas ISO: la comparación de cadenas sigue el orden cronológico.
          open.businessDate < todayProvider() -> ShiftState.NeedsPriorClose(open)
          open.cashierUserId != cashierUserId -> ShiftState.CashierMismatch(open)
          else -> ShiftState.Ready(open)
        }
      mutableState.value = mutableState.value.copy(gate = gate, suggestedFundCents = suggested)
    }
  }

  private fun open(openingFundCents: Long) {
    // Ignores repeated Open requests while one is running; the flag clears once openShift
    // finishes, whether it returns or fails.
    if (mutableState.value.opening) {
      return
    }
    // Set before launch, so a second Open dispatched right away hits the guard above.
    mutableState.value = mutableState.value.copy(opening = true)
    scope.launch {
      try {
        val shift = repository.openShift(tenantId, tenantId, registerId, cashierUserId, cashierName, openingFundCents, todayProvider())
        // Only reached if openShift returns; on failure the gate and event are skipped but finally
        // still clears the flag.
        mutableState.value = mutableState.value.copy(gate = ShiftState.Ready(shift))
        eventChannel.trySend(PosOutcome.ShiftOpened)
      } finally {
        mutableState.value = mutableState.value.copy(opening = false)
      }
    }
  }
}
