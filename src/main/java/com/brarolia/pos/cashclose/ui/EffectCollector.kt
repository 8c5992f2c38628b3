/*
 * Shows cash-close effects as snackbars, informational ones briefly and errors for longer; each
 * emit suspends while its snackbar is shown, so effects display one after another.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.abc.CashCloseViewModel.CloseEffect
import kotlinx.coroutines.flow.FlowCollector

class EffectCollector(private val shiftState: SnackbarHostState) : FlowCollector<CloseEffect> {
    override suspend fun emit(value: CloseEffect) {
        when (value) {
            is CloseEffect.ShowSnackbar -> shiftState.showSnackbar(value.message, duration = SnackbarDuration.Short)
            is CloseEffect.ShowError -> shiftState.showSnackbar(value.message, duration = SnackbarDuration.Long)
            // Produces no snackbar.
            CloseEffect.EmailSent -> {}
        }
    }
}
