/*
 * Drives a cash register close screen: it turns intents into updates of one immutable State held
 * in a StateFlow, and sends one-off effects such as errors, completion and printing through a
 * buffered channel. Start stores the tenant, branch, register and user ids and loads the open
 * shift, the drawer summary and the day's backup status. The close then runs in order: counted
 * cash is entered and checked, RequestClose shows a confirmation that arms after two seconds, and
 * ConfirmClose posts the close and then checks the day seal. History paging and detail lookups run
 * alongside in coroutines on the injected scope, and each writes back by copying the current
 * state.
 */
package com.brarolia.pos.cart

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.sync.CashCloseRepository
import com.brarolia.pos.sync.CajaShiftRepository as CashShiftRepository
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.sync2.BackupStatus
import com.brarolia.pos.sync2.DaySealApi
import com.brarolia.pos.sync2.DaySealResult
import com.brarolia.pos.shared.api.dto.CajaShiftDto
import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.shared.api.dto.DaySealAckDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch
import kotlinx.datetime.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * Cash close screen logic: takes [CashCloseIntent]s, exposes [State] via
 * [StateFlow] and emits [CashCloseEffect]s.
 */
class CashCloseViewModel(
    private val cashRegisterApi: CashCloseRepository,
    private val summaryApi: CashShiftRepository,
    private val sealApi: DocumentNumberGenerator,
    private val daySealRepository: DaySealApi,
    private val scope: CoroutineScope,
    private val businessDateProvider: () -> String = ::todayIso,
) {

    /**
     * Holds lookup data and pure helpers that read no view-model state, so describeMissingFamilies
     * can be called without an instance.
     */
    companion object {
        /**
         * Maps a family's server key to its (singular, plural) Spanish label, for
         * the day-seal "missing documents" hint.
         */
        private val familyLabels: Map<String, Pair<String, String>> = mapOf(
            "SALES" to ("venta" to "ventas"),
            "SALE_RETURNS" to ("devolución" to "devoluciones"),
            "INVENTORY_MOVEMENTS" to ("movimiento de inventario" to "movimientos de inventario"),
            "INVENTORY_LOTS" to ("lote" to "lotes"),
            "LOT_CONSUMPTIONS" to ("consumo de lote" to "consumos de lote"),
            "PURCHASES" to ("compra" to "compras"),
            "CUSTOMERS" to ("cliente" to "clientes"),
            "CASH_CLOSES" to ("corte" to "cortes"),
        )

        /** At most 10 integer digits and optionally a dot with at most 2 decimals. */
        private val amountRegex = Regex("^\\d{0,10}(\\.\\d{0,2})?$")

        /**
         * Builds a human "qué falta" hint from a reconcile acknowledgment's
         * per-family counts (expected > present), e.g.
         * "2 ventas y 1 movimiento de inventario".
         */
        fun describeMissingFamilies(ack: DaySealAckDto): String {
            // Only families with fewer present documents than expected add a part; a family with
            // expected equal to or below present adds nothing.
            val parts = ack.families
                .filter { it.expected > it.present }
                .map { f ->
                    val missing = f.expected - f.present
                    // A family key with no label uses the raw key for both forms, so 4 missing of
                    // an unknown family "FOO" reads "4 FOO".
                    val (singular, plural) = familyLabels[f.family] ?: (f.family to f.family)
                    "$missing ${if (missing == 1) singular else plural}"
                }
            // Joins with commas and puts "y" before the last part; for example, missing 2 SALES, 1
            // PURCHASES and 3 INVENTORY_LOTS gives "2 ventas, 1 compra y 3 lotes".
            return when (parts.size) {
                // An empty string means no family has anything missing.
                0 -> ""
                1 -> parts[0]
                else -> parts.dropLast(1).joinToString(", ") + " y " + parts.last()
            }
        }
    }

    /**
     * Consolidated screen state exposed as a single StateFlow.
     */
    data class State(
        val branchId: String = "",
        val registerId: String = "",
        val isLoading: Boolean = false,
        val shiftSummary: CashCloseSummaryDto? = null,
        val openShift: CajaShiftDto? = null,
        val cashCountedText: String = "",
        val cashCountedCents: Long? = null,
        val cashDifferenceCents: Long? = null,
        val notes: String = "",
        val showConfirmation: Boolean = false,
        val confirmButtonEnabled: Boolean = false,
        val closeCompleted: Boolean = false,
        val completedClose: CashRegisterCloseDto? = null,
        val error: String? = null,
        // Day-seal verdict for the just-closed business day, shown on the success screen.
        val seal: DaySealState = DaySealState.Idle,
        // Day-seal status for the shift's business date.
        val dayStatus: BackupStatus? = null,
        val businessDate: String = "",
        val showHistory: Boolean = false,
        val history: List<CashRegisterCloseDto> = emptyList(),
        val historyTotalCount: Long = 0,
        val historyLoading: Boolean = false,
        val selectedHistoryClose: CashRegisterCloseDto? = null,
    )

    /**
     * Day-seal verdict shown on the cash-close success screen.
     */
    sealed interface DaySealState {
        /**
         * Set when the screen starts, before any close has been posted.
         */
        data object Idle : DaySealState
        /**
         * Set at the moment the close succeeds, and kept until verifyDaySeal writes its verdict.
         */
        data object Verifying : DaySealState
        /**
         * Carries the acknowledgment's expected count as the number of documents checked.
         */
        data class Sealed(val documents: Int) : DaySealState
        /**
         * The detail text comes from describeMissingFamilies and can be empty when no family
         * reports a shortfall.
         */
        data class Incomplete(val missing: Int, val documents: Int, val detail: String) : DaySealState
        /**
         * Holds either the reason from the seal API or a fixed message when the seal call throws.
         */
        data class NotVerified(val reason: String) : DaySealState
    }

    /**
     * Every handler replaces the whole state with a copy of the current value, so each write keeps
     * fields set by other coroutines up to that point.
     */
    private val mutableState = MutableStateFlow(State())
    val state: StateFlow<State> = mutableState.asStateFlow()

    /** Effects */
    sealed interface CashCloseEffect {
        // Error that is shown once; failures of the main loads are written to State.error instead,
        // while validation and history-detail failures use this effect.
        data class ShowError(val message: String) : CashCloseEffect
        data class CloseCompleted(val close: CashRegisterCloseDto) : CashCloseEffect
        // Sent only by the PrintSummary intent, and only after a close has completed in this
        // session.
        data class PrintSummary(val close: CashRegisterCloseDto) : CashCloseEffect
    }

    /**
     * The channel is buffered, so trySend does not suspend the caller; with receiveAsFlow each
     * effect reaches just one collector.
     */
    private val eventChannel = Channel<CashCloseEffect>(Channel.BUFFERED)
    val events: Flow<CashCloseEffect> = eventChannel.receiveAsFlow()

    /** Intents */
    sealed interface CashCloseIntent {
        // Carries the identity that every later repository call uses; it must be sent before any
        // other intent.
        data class Start(val tenantId: String, val branchId: String, val registerId: String, val userId: String) : CashCloseIntent
        // Sent on each edit of the counted-cash field; text that fails validation is ignored and
        // the field keeps its previous value.
        data class UpdateCountedCash(val text: String) : CashCloseIntent
        data class UpdateNotes(val text: String) : CashCloseIntent
        data object RequestClose : CashCloseIntent
        // Acts only after RequestClose's two-second delay has enabled the button.
        data object ConfirmClose : CashCloseIntent
        data object DismissConfirmation : CashCloseIntent
        data object DismissError : CashCloseIntent
        data object LoadShiftData : CashCloseIntent
        data object ShowHistory : CashCloseIntent
        data object HideHistory : CashCloseIntent
        // Loads the next page of 20, starting at the number of closes already loaded.
        data object LoadMoreHistory : CashCloseIntent
        // Fetches a single close by id for the detail view.
        data class SelectHistoryClose(val closeId: String) : CashCloseIntent
        data object DismissHistoryDetail : CashCloseIntent
        data object PrintSummary : CashCloseIntent
    }

    /**
     * These ids start empty and are set only by Start; calls made before Start pass empty strings.
     */
    private var tenantId: String = ""
    private var branchId: String = ""
    private var registerId: String = ""
    private var userId: String = ""

    @OptIn(ExperimentalUuidApi::class)
    fun handleIntent(intent: CashCloseIntent) {
        when (intent) {
            is CashCloseIntent.Start -> {
                tenantId = intent.tenantId
                branchId = intent.branchId
                registerId = intent.registerId
                userId = intent.userId
                // Builds a new State instead of copying the old one, so a second Start clears the
                // counted cash, notes, history and any finished close from an earlier session.
                mutableState.value = State(branchId = branchId, registerId = registerId)
                loadShiftData()
            }

            is CashCloseIntent.LoadShiftData -> {
                loadShiftData()
            }

            is CashCloseIntent.UpdateCountedCash -> {
                val text = intent.text
                // An empty field is allowed and clears the amount; any other text must match
                // amountRegex, which accepts "12.", ".5" and "1234567890.99" but rejects "12.345",
                // "-1" and 11 integer digits.
                if (text.isNotEmpty() && !isValidAmount(text)) return
                // Text that passes the regex but is not a number, such as a lone dot, keeps the
                // text and leaves both cents and difference null.
                val d = text.toDoubleOrNull()
                val cents = d?.let { MoneyFormatter.toCents(it) }
                val summary = mutableState.value.shiftSummary
                // The difference is counted minus expected in the drawer; if toCents gives 15050
                // and the expected amount is 15000, the difference is 50. It stays null until the
                // shift summary has loaded.
                val diff = if (cents != null && summary != null) cents - summary.expectedInDrawerCents else null
                mutableState.value = mutableState.value.copy(cashCountedText = text, cashCountedCents = cents, cashDifferenceCents = diff)
            }

            is CashCloseIntent.UpdateNotes -> {
                // Text longer than 500 characters is dropped as a whole, and the earlier notes
                // stay.
                if (intent.text.length <= 500) {
                    mutableState.value = mutableState.value.copy(notes = intent.text)
                }
            }

            is CashCloseIntent.RequestClose -> {
                val s = mutableState.value
                // The summary is checked before the counted cash, so with neither present only the
                // missing-shift message is sent.
                if (s.shiftSummary == null) {
                    eventChannel.trySend(CashCloseEffect.ShowError("No se han cargado los datos del turno"))
                } else if (s.cashCountedCents == null) {
                    eventChannel.trySend(CashCloseEffect.ShowError("Ingrese el efectivo contado"))
                } else {
                    // The button starts disabled every time the dialog opens, so a confirmation
                    // cannot come through before the delay ends.
                    mutableState.value = mutableState.value.copy(showConfirmation = true, confirmButtonEnabled = false)
                    scope.launch {
                        delay(2000)
                        // When the dialog was dismissed during the two seconds, the button is left
                        // disabled.
                        if (mutableState.value.showConfirmation) {
                            mutableState.value = mutableState.value.copy(confirmButtonEnabled = true)
                        }
                    }
                }
            }

            is CashCloseIntent.ConfirmClose -> {
                val s = mutableState.value
                val summary = s.shiftSummary
                val countedCents = s.cashCountedCents
                // A repeated ConfirmClose finds confirmButtonEnabled false after the write below,
                // so one confirmation posts only one close.
                if (summary != null && countedCents != null && s.confirmButtonEnabled) {
                    mutableState.value = mutableState.value.copy(isLoading = true, showConfirmation = false, confirmButtonEnabled = false)
                    scope.launch {
                        // The dialog is hidden and the button disabled before launch. The notes and
                        // amounts used below come from the snapshot taken before launch.
                        try {
                            // A new id is made for each confirmation; it is also sent later as the
                            // shiftId of the seal request.
                            val closeId = Uuid.random().toString()
                            // Gets the folio that is sent as turnNumber, for this branch and
                            // register.
                            val closeFolio = sealApi.generateCreditCardReceipt(branchId, registerId)
                            val openedAt = summary.openedAt
                            val closedAt = Clock.System.now().toString()
                            // Notes that are blank or only whitespace are sent as null.
                            val notes = s.notes.takeIf { it.isNotBlank() }
                            // Computed again from the snapshot rather than taken from
                            // cashDifferenceCents, so the value sent always matches the counted
                            // and expected amounts used here.
                            val diff = countedCents - summary.expectedInDrawerCents

                            val close = cashRegisterApi.closeRegister(
                                id = closeId,
                                turnNumber = closeFolio,
                                branchId = branchId,
                                registerId = registerId,
                                cashierId = userId,
                                tenantId = tenantId,
                                openedAt = openedAt,
                                closedAt = closedAt,
                                cashTheoreticalCents = summary.cashTheoreticalCents,
                                cashCountedCents = countedCents,
                                differenceCents = diff,
                                totalCardCents = summary.cardTotalCents,
                                totalTransferCents = summary.transferTotalCents,
                                totalGeneralCents = summary.grandTotalCents,
                                saleCount = summary.salesCount,
                                notes = notes,
                                saleIds = summary.saleIds,
                                refundsCashCents = summary.refundsCashCents,
                                refundsCardCents = summary.refundsCardCents,
                                refundsTransferCents = summary.refundsTransferCents,
                                refundsCount = summary.refundsCount,
                                openingFundCents = summary.openingFundCents,
                                shiftId = s.openShift?.id,
                                businessDate = s.openShift?.businessDate,
                            )

                            // Seal is set to Verifying in the same write that marks the close
                            // complete, so the success screen shows it while the seal check runs.
                            mutableState.value = mutableState.value.copy(isLoading = false, closeCompleted = true, completedClose = close, seal = DaySealState.Verifying)
                            // The completion effect goes out before the seal check, which does not
                            // hold it back and cannot undo it.
                            eventChannel.trySend(CashCloseEffect.CloseCompleted(close))

                            // Reconcile that every expected document of the just-closed business day is on
                            // the server.
                            verifyDaySeal(close)
                        } catch (e: Exception) {
                            // Any failure from the folio call or closeRegister lands here, with no
                            // close and no seal check; the dialog stays hidden, so the user must
                            // request the close again.
                            mutableState.value = mutableState.value.copy(isLoading = false, error = "Error al ejecutar el corte: ${e.message}")
                        }
                    }
                }
            }

            is CashCloseIntent.DismissConfirmation -> {
                // Turning the button off here stops a pending RequestClose delay from arming it
                // again.
                mutableState.value = mutableState.value.copy(showConfirmation = false, confirmButtonEnabled = false)
            }

            is CashCloseIntent.DismissError -> {
                mutableState.value = mutableState.value.copy(error = null)
            }

            is CashCloseIntent.DismissHistoryDetail -> {
                mutableState.value = mutableState.value.copy(selectedHistoryClose = null)
            }

            is CashCloseIntent.HideHistory -> {
                // Also clears the selected detail so reopening history does not show a stale
                // close.
                mutableState.value = mutableState.value.copy(showHistory = false, selectedHistoryClose = null)
            }

            is CashCloseIntent.ShowHistory -> {
                // The panel opens at once, and the first page loads in the background.
                mutableState.value = mutableState.value.copy(showHistory = true)
                scope.launch {
                    mutableState.value = mutableState.value.copy(historyLoading = true)
                    try {
                        // The first page always starts at offset 0 and replaces any history
                        // already loaded.
                        val cutes = cashRegisterApi.sumCashMovements(branchId, null, 20, 0)
                        // The total count lets LoadMoreHistory know when every close has been
                        // loaded.
                        val totalCount = cashRegisterApi.countOpenRegisters(branchId, null)
                        mutableState.value = mutableState.value.copy(
                            history = cutes,
                            historyTotalCount = totalCount,
                            historyLoading = false,
                        )
                    } catch (e: Exception) {
                        mutableState.value = mutableState.value.copy(
                            historyLoading = false,
                            error = "Error al cargar historial: ${e.message}",
                        )
                    }
                }
            }

            is CashCloseIntent.LoadMoreHistory -> {
                val s = mutableState.value
                val offset = s.history.size
                // Stops paging when every close is loaded or a load is already running; with 20 of
                // 45 loaded, the next request asks from offset 20.
                if (offset < s.historyTotalCount && !s.historyLoading) {
                    scope.launch {
                        mutableState.value = mutableState.value.copy(historyLoading = true)
                        try {
                            val cutes = cashRegisterApi.sumCashMovements(branchId, null, 20, offset)
                            // New rows are added to the list current at that time, not to the
                            // snapshot taken before launch.
                            mutableState.value = mutableState.value.copy(
                                history = mutableState.value.history + cutes,
                                historyLoading = false,
                            )
                        } catch (e: Exception) {
                            mutableState.value = mutableState.value.copy(
                                historyLoading = false,
                                error = "Error al cargar más historial: ${e.message}",
                            )
                        }
                    }
                }
            }

            is CashCloseIntent.SelectHistoryClose -> {
                scope.launch {
                    try {
                        // Nothing is set while this loads, and a failure is sent as an effect, so
                        // the open detail, if any, stays.
                        val close = cashRegisterApi.getRegisterClose(intent.closeId)
                        mutableState.value = mutableState.value.copy(selectedHistoryClose = close)
                    } catch (e: Exception) {
                        eventChannel.trySend(CashCloseEffect.ShowError("Error al cargar detalle: ${e.message}"))
                    }
                }
            }

            is CashCloseIntent.PrintSummary -> {
                val close = mutableState.value.completedClose
                // Does nothing until a close has completed.
                if (close != null) {
                    eventChannel.trySend(CashCloseEffect.PrintSummary(close))
                }
            }
        }
    }

    /**
     * Runs the three loads in order, and State is updated only after all three succeed, so a
     * failure in any of them leaves the earlier summary, shift and status in place.
     */
    private fun loadShiftData() {
        scope.launch {
            mutableState.value = mutableState.value.copy(isLoading = true)
            try {
                // A missing open shift is allowed; the opening fund then becomes 0 and the
                // business date comes from businessDateProvider.
                val shift = summaryApi.getOpenShift(tenantId, registerId)
                val dbSummary = cashRegisterApi.summarizeCashClose(branchId = branchId, registerId = registerId)
                // The repository summary is kept, but its opening fund is replaced with the open
                // shift's value.
                val summary = dbSummary.copy(openingFundCents = shift?.openingFundCents ?: 0L)
                // Use the shift's own business date; fall back to today's when no shift is open.
                val businessDate = shift?.businessDate ?: businessDateProvider()
                // Backup status for the business date, fetched before closing.
                val status = daySealRepository.fetchSeal(businessDate, registerId)
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    shiftSummary = summary,
                    openShift = shift,
                    dayStatus = status,
                    businessDate = businessDate,
                )
            } catch (e: Exception) {
                // On failure isLoading is turned off, so the screen does not stay in loading.
                mutableState.value = mutableState.value.copy(
                    isLoading = false,
                    error = "Error al cargar datos del turno: ${e.message}",
                )
            }
        }
    }

    /** Narrow amount input to a plain non-negative decimal (digits + optional 2-decimal dot). */
    private fun isValidAmount(text: String): Boolean = amountRegex.matches(text)

    /**
     * Reconcile that every expected document of the just-closed business day is on
     * the server, and surface the verdict to the success screen. A failed check
     * becomes [DaySealState.NotVerified].
     */
    private suspend fun verifyDaySeal(close: CashRegisterCloseDto) {
        // Checks the date stored on the close, or else the provider's date, which may differ from
        // the shift date used in loadShiftData.
        val businessDate = close.businessDate ?: businessDateProvider()
        // runCatching turns any exception from the seal call into NotVerified, so this method does
        // not throw and never leaves the screen in Verifying.
        val result = runCatching {
            daySealRepository.submitSeal(branchId = branchId, registerId = registerId, tenantId = tenantId,
                businessDate = businessDate, shiftId = close.id)
        }.getOrElse { DaySealResult.NotVerified("No se pudo verificar el respaldo del día.") }
        // Each seal result is mapped to the matching screen state; Sealed and Incomplete both
        // report the acknowledgment's expected count as documents.
        mutableState.value = mutableState.value.copy(
            seal = when (result) {
                is DaySealResult.Sealed -> DaySealState.Sealed(result.ack.expectedCount)
                is DaySealResult.Incomplete -> DaySealState.Incomplete(
                    missing = result.ack.missingCount,
                    documents = result.ack.expectedCount,
                    detail = describeMissingFamilies(result.ack),
                )
                is DaySealResult.NotVerified -> DaySealState.NotVerified(result.reason)
            },
        )
    }
}
