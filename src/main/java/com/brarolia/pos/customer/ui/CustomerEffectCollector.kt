/*
 * Turns customer view-model effects into snackbar messages. Errors and saves both show the text
 * they carry, while SelectExisting is consumed with no visible output here.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.customer.model.CustomerViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class CustomerEffectCollector(
    private val snackbarHost: SnackbarHostState,
) : FlowCollector<CustomerViewModel.Effect> {
    override suspend fun emit(value: CustomerViewModel.Effect) {
        // showSnackbar suspends until the snackbar is dismissed, so the next effect is not handled
        // until then.
        when (value) {
            is CustomerViewModel.Effect.ShowError -> snackbarHost.showSnackbar(value.message)
            is CustomerViewModel.Effect.Saved -> snackbarHost.showSnackbar(value.message)
            is CustomerViewModel.Effect.SelectExisting -> Unit
        }
    }
}
