/*
 * Turns cash-close effects into snackbars and print requests on the print preview view model; a
 * completed close both prints and announces its folio, a summary request only prints, and an error
 * only shows a short snackbar.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.cart.CashCloseViewModel
import com.brarolia.pos.postsale.PrintPreviewViewModel
import kotlinx.coroutines.flow.FlowCollector

class PrintEffectCollector(
    private val shiftState: SnackbarHostState,
    private val commandBus: PrintPreviewViewModel,
) : FlowCollector<CashCloseViewModel.CashCloseEffect> {
    override suspend fun emit(value: CashCloseViewModel.CashCloseEffect) {
        when (value) {
            is CashCloseViewModel.CashCloseEffect.ShowError ->
                shiftState.showSnackbar(value.message, duration = SnackbarDuration.Short)
            is CashCloseViewModel.CashCloseEffect.CloseCompleted -> {
                // Printing is requested before the snackbar because showSnackbar suspends until
                // dismissed, which would otherwise delay printing.
                commandBus.handleAction(PrintPreviewViewModel.PreviewAction.PrintCashClose(value.close))
                shiftState.showSnackbar("Corte ${value.close.folio} completado", duration = SnackbarDuration.Long)
            }
            is CashCloseViewModel.CashCloseEffect.PrintSummary ->
                commandBus.handleAction(PrintPreviewViewModel.PreviewAction.PrintCashClose(value.close))
        }
    }
}
