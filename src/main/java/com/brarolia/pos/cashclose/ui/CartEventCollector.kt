/*
 * Turns each SaleEffect from a collected flow into a UI reaction. Three kinds show a short
 * snackbar, FocusSearchBar sends a focus request to the search view model, and OpenCheckout runs
 * the current dismiss callback. showSnackbar suspends until its snackbar leaves the screen, so the
 * next effect is handled only after that.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.brarolia.pos.cart.PosSearchViewModel
import com.brarolia.pos.cart.SaleEffect
import com.brarolia.pos.cart.SearchIntent
import kotlinx.coroutines.flow.FlowCollector

class CartEventCollector(
    private val snackbarHostState: SnackbarHostState,
    private val cartViewModel: PosSearchViewModel,
    private val onDismissState: State<() -> Unit>
) : FlowCollector<SaleEffect> {

    override suspend fun emit(value: SaleEffect) {
        // Used as a statement, so a SaleEffect kind with no branch here is simply ignored.
        when (value) {
            is SaleEffect.ShowError ->
                snackbarHostState.showSnackbar(value.message, duration = SnackbarDuration.Short)

            SaleEffect.CartCleared ->
                snackbarHostState.showSnackbar("Carrito limpiado", duration = SnackbarDuration.Short)

            // The count of four is written only into this text, so it has to be updated by hand if
            // the limit changes.
            SaleEffect.SaleLimitReached ->
                snackbarHostState.showSnackbar(
                    "Puedes tener hasta 4 ventas abiertas. Cobra o cierra una para abrir otra.",
                    duration = SnackbarDuration.Short
                )

            SaleEffect.FocusSearchBar -> cartViewModel.dispatch(SearchIntent.RequestFocus)

            // Reads the lambda from the State holder when the effect arrives, so the latest one runs.
            SaleEffect.OpenCheckout -> onDismissState.value.invoke()
        }
    }
}
