/*
 * Reacts to PosOutcome values: ShiftOpened shows a short "Caja abierta" snackbar, and ExitPos
 * calls onDismissed.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.cart.PosOutcome
import kotlinx.coroutines.flow.FlowCollector

private class SnackbarEventCollector(
    private val snackbarState: SnackbarHostState,
    private val onDismissed: () -> Unit,
) : FlowCollector<PosOutcome> {

    override suspend fun emit(value: PosOutcome) {
        when (value) {
            // showSnackbar suspends until the snackbar is dismissed, so the next outcome waits in
            // the flow until then.
            PosOutcome.ShiftOpened -> snackbarState.showSnackbar(
                message = "Caja abierta",
                duration = SnackbarDuration.Short,
            )
            PosOutcome.ExitPos -> onDismissed()
        }
    }
}
