/*
 * Before checkout, asks the claim controller whether this device still holds the register. If it
 * does, the cart gets RequestCheckout; otherwise a snackbar says the register moved.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.State
import com.brarolia.pos.cart.CartViewModel
import com.brarolia.pos.cart.ClaimController
import com.brarolia.pos.cart.SaleIntent

class RegisterMovedHandler(
    private val registerRepository: ClaimController,
    private val takeOver: Boolean,
    private val viewModel: CartViewModel,
    private val snackbarHostState: SnackbarHostState,
    private val ownedState: State<Boolean>
) {

    suspend fun handle() {
        // ownedState is read at call time, so the check uses the latest ownership flag.
        if (registerRepository.checkOwnership(ownedState.value, takeOver)) {
            viewModel.handleIntent(SaleIntent.RequestCheckout)
        } else {
            snackbarHostState.showSnackbar(
                "La caja se movió a otro equipo."
            )
        }
    }
}
