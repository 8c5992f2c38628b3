/*
 * Maps print-preview effects to snackbars. A successful print shows a fixed reprint confirmation,
 * errors and plain snackbar effects show their own message, and all other effects are ignored.
 */
package com.brarolia.pos.customer.ui

import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.postsale.PrintPreviewViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class PreviewEffectCollector(
    private val snackbarHost: SnackbarHostState,
) : FlowCollector<PrintPreviewViewModel.PreviewEffect> {
    override suspend fun emit(value: PrintPreviewViewModel.PreviewEffect) {
        // Each showSnackbar call suspends until its snackbar is dismissed, so later effects wait
        // behind it.
        when (value) {
            is PrintPreviewViewModel.PreviewEffect.PrintSuccess ->
                snackbarHost.showSnackbar("Ticket reimpreso")
            is PrintPreviewViewModel.PreviewEffect.ShowError ->
                snackbarHost.showSnackbar(value.message)
            is PrintPreviewViewModel.PreviewEffect.ShowSnackbar ->
                snackbarHost.showSnackbar(value.message)
            else -> Unit
        }
    }
}
