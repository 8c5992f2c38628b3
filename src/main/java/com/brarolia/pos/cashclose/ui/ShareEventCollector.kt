/*
 * Handles print-preview effects for the post-sale screen and shares Compose state with its caller.
 * Errors and plain messages become short snackbars. After an email is sent or a WhatsApp link is
 * opened, it compares the typed value with the selected customer's stored contact. When they
 * differ, it sets shareRequest to a SaveContactPrompt.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.shared.api.util.PhoneNormalizer
import kotlinx.coroutines.flow.FlowCollector

private class ShareEventCollector(
    private val snackbarHost: SnackbarHostState,
    private val sendEnabled: Boolean,
    private val whatsAppSent: androidx.compose.runtime.MutableState<Boolean>,
    private val customer: androidx.compose.runtime.MutableState<com.brarolia.pos.shared.api.dto.CustomerDto?>,
    private val emailInput: androidx.compose.runtime.MutableState<String>,
    private val shareRequest: androidx.compose.runtime.MutableState<SaveContactPrompt?>,
    private val phoneSent: androidx.compose.runtime.MutableState<Boolean>,
    private val phoneInput: androidx.compose.runtime.MutableState<String>,
) : FlowCollector<PrintPreviewViewModel.PreviewEffect> {

    override suspend fun emit(value: PrintPreviewViewModel.PreviewEffect) {
        when (value) {
            is PrintPreviewViewModel.PreviewEffect.ShowError -> snackbarHost.showSnackbar(
                message = value.message,
                duration = SnackbarDuration.Short,
            )
            is PrintPreviewViewModel.PreviewEffect.ShowSnackbar -> {
                snackbarHost.showSnackbar(
                    message = value.message,
                    duration = SnackbarDuration.Short,
                )
            }
            // Print success and dismissal need no action here.
            PrintPreviewViewModel.PreviewEffect.PrintSuccess -> {}
            PrintPreviewViewModel.PreviewEffect.PreviewDismissed -> {}
            PrintPreviewViewModel.PreviewEffect.EmailSent -> {
                // EmailSent clears whatsAppSent, and OpenUrl below clears phoneSent.
                whatsAppSent.value = false
                val recipient = customer.value
                if (
                    recipient != null &&
                    sendEnabled &&
                    emailInput.value.isNotBlank() &&
                    !emailInput.value.equals(recipient.email, ignoreCase = true)
                ) {
                    shareRequest.value = SaveContactPrompt(
                        isEmail = true,
                        value = emailInput.value,
                        customer = recipient,
                    )
                }
            }
            is PrintPreviewViewModel.PreviewEffect.OpenUrl -> {
                phoneSent.value = false
                // When the launcher reports failure, the URL is shown in a long snackbar so the
                // link stays visible; because showSnackbar suspends, the prompt below is set only
                // after that snackbar closes.
                if (!com.brarolia.pos.core.link.BrowserLauncher.openUrl(value.url)) {
                    snackbarHost.showSnackbar(
                        message = "No se pudo abrir WhatsApp. Enlace: ${value.url}",
                        duration = SnackbarDuration.Long,
                    )
                }
                val recipient = customer.value
                // Both numbers go through PhoneNormalizer.normalize before they are compared, so
                // an input that normalizes to the same string as the stored phone raises no
                // prompt.
                if (
                    recipient != null &&
                    sendEnabled &&
                    phoneInput.value.isNotBlank() &&
                    PhoneNormalizer.normalize(phoneInput.value) != PhoneNormalizer.normalize(recipient.phone)
                ) {
                    shareRequest.value = SaveContactPrompt(
                        isEmail = false,
                        value = phoneInput.value,
                        customer = recipient,
                    )
                }
            }
        }
    }
}
