/*
 * Drives the dialog for emailing a cash-register close. RequestEmail stores the close and opens
 * the dialog, and DismissDialog clears both. ConfirmEmail launches a coroutine on the injected
 * scope that builds the ticket through PrinterService and sends it through CloseEmailSender.
 * Screen state lives in one StateFlow that is updated by copy, while one-shot outcomes go through
 * a buffered channel exposed as a Flow. ConfirmEmail has an effect only after RequestEmail has set
 * a pending close.
 */
package com.brarolia.pos.abc

import com.brarolia.pos.printer.service.PrinterService
import com.brarolia.pos.reports.CloseEmailSender
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import kotlinx.coroutines.launch

/**
 * ViewModel del envío por correo de un Corte de caja.
 *
 * Expone estado y aplica side effects directamente.
 */
class CashCloseViewModel(
    private val repository: PrinterService,
    private val emailSender: CloseEmailSender,
    private val scope: CoroutineScope,
) {
    data class State(
        val showEmailDialog: Boolean = false,
        val sending: Boolean = false,
        val pendingClose: CashRegisterCloseDto? = null,
    )

    sealed interface CloseEffect {
        data object EmailSent : CloseEffect
        data class ShowSnackbar(val message: String) : CloseEffect
        data class ShowError(val message: String) : CloseEffect
    }

    sealed interface CloseIntent {
        /** Abre el diálogo de correo para el corte indicado. */
        data class RequestEmail(val close: CashRegisterCloseDto) : CloseIntent

        /** Confirmar el envío por correo al destinatario, con mensaje opcional. */
        data class ConfirmEmail(
            val to: String,
            val message: String?
        ) : CloseIntent

        data object DismissDialog : CloseIntent
    }

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * Buffered, so effects sent while nothing is collecting wait in the buffer. receiveAsFlow
     * hands each effect to only one collector.
     */
    private val effectChannel = Channel<CloseEffect>(Channel.BUFFERED)
    val effects: Flow<CloseEffect> = effectChannel.receiveAsFlow()

    fun onIntent(intent: CloseIntent) {
        when (intent) {
            is CloseIntent.RequestEmail -> {
                // Leaves sending unchanged, and a second RequestEmail simply replaces the pending
                // close.
                _state.value = _state.value.copy(showEmailDialog = true, pendingClose = intent.close)
            }

            is CloseIntent.DismissDialog -> {
                _state.value = _state.value.copy(showEmailDialog = false, pendingClose = null)
            }

            is CloseIntent.ConfirmEmail -> {
                // Confirming with no pending close, for example after DismissDialog, does nothing
                // and launches no coroutine.
                val close = _state.value.pendingClose ?: return
                scope.launch {
                    // The finally block below clears this flag whatever the outcome.
                    _state.value = _state.value.copy(sending = true)
                    try {
                        val ticketData = repository.buildCloseTicket(close)
                        val result = emailSender.send(
                            data = ticketData,
                            to = intent.to,
                            message = intent.message
                        )
                        // On failure, showEmailDialog and pendingClose stay as they were, so the
                        // user can confirm again with the same close.
                        result
                            .onSuccess {
                                _state.value = _state.value.copy(showEmailDialog = false, pendingClose = null)
                                // The snackbar is sent before EmailSent, so a collector receives
                                // them in that order.
                                effectChannel.send(CloseEffect.ShowSnackbar("Corte enviado a ${intent.to}"))
                                effectChannel.send(CloseEffect.EmailSent)
                            }
                            .onFailure { error ->
                                effectChannel.send(CloseEffect.ShowError(error.message ?: "No se pudo enviar el corte"))
                            }
                    } catch (e: Exception) {
                        // Reached when buildCloseTicket or send throws instead of returning a
                        // failed result.
                        effectChannel.send(CloseEffect.ShowError("Error al preparar el corte: ${e.message}"))
                    } finally {
                        _state.value = _state.value.copy(sending = false)
                    }
                }
            }
        }
    }

}
