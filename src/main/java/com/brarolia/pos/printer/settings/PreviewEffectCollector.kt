/*
 * Turns print-preview effects into UI feedback: snackbars for success, errors and messages, flag
 * resets for email and WhatsApp, and a browser launch for URLs. Because showSnackbar suspends
 * until the snackbar is dismissed, each later effect waits behind the current one.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.brarolia.pos.core.link.BrowserLauncher
import com.brarolia.pos.postsale.PrintPreviewViewModel
import kotlinx.coroutines.flow.FlowCollector

internal class PreviewEffectCollector(
    private val snackbarHostState: SnackbarHostState,
    private val emailSent: MutableState<Boolean>,
    private val whatsAppOpened: MutableState<Boolean>
) : FlowCollector<PrintPreviewViewModel.PreviewEffect> {
    override suspend fun emit(value: PrintPreviewViewModel.PreviewEffect) {
        when (value) {
            is PrintPreviewViewModel.PreviewEffect.PrintSuccess ->
                snackbarHostState.showSnackbar("Ticket reimpreso", duration = SnackbarDuration.Short)
            is PrintPreviewViewModel.PreviewEffect.ShowError ->
                snackbarHostState.showSnackbar(value.message, duration = SnackbarDuration.Short)
            is PrintPreviewViewModel.PreviewEffect.ShowSnackbar ->
                snackbarHostState.showSnackbar(value.message, duration = SnackbarDuration.Short)
            is PrintPreviewViewModel.PreviewEffect.PreviewDismissed -> Unit
            is PrintPreviewViewModel.PreviewEffect.EmailSent -> emailSent.value = false
            is PrintPreviewViewModel.PreviewEffect.OpenUrl -> {
                // The flag is cleared before the launch is attempted, so it resets even when the
                // browser cannot open.
                whatsAppOpened.value = false
                val opened = BrowserLauncher.openUrl(value.url)
                // On failure, the raw link is shown in a long snackbar so the user can still copy
                // or reach it.
                if (!opened) {
                    snackbarHostState.showSnackbar("No se pudo abrir WhatsApp. Enlace: ${value.url}", duration = SnackbarDuration.Long)
                }
            }
        }
    }
}
