/*
 * Reacts to checkout sale effects by showing snackbars and increasing a shared counter for each
 * voided sale. Confirmed sales produce no feedback here.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.brarolia.pos.cart.CheckoutViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class SaleEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val counter: MutableState<Int>
) : FlowCollector<CheckoutViewModel.SaleEffect> {
    override suspend fun emit(value: CheckoutViewModel.SaleEffect) {
        when (value) {
            is CheckoutViewModel.SaleEffect.SaleVoided -> {
                snackbarHostState.showSnackbar(
                    "Venta ${value.folio} anulada",
                    duration = SnackbarDuration.Short
                )
                // Runs only after the snackbar is dismissed, because showSnackbar suspends until
                // then; anything observing the counter sees one increase per voided sale.
                counter.value++
            }
            is CheckoutViewModel.SaleEffect.ShowError ->
                snackbarHostState.showSnackbar(value.message, duration = SnackbarDuration.Short)
            is CheckoutViewModel.SaleEffect.SaleConfirmed -> Unit
        }
    }
}
