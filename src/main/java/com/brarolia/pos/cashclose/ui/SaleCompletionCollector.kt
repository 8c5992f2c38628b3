/*
 * Reacts to checkout sale effects by updating Compose state held by the caller, choosing the
 * post-sale print and share options, and starting the next sale. A SaleConfirmed effect clears the
 * customer and line items and builds a PostSaleDecision from the preview view model's printer
 * config and the printer service's post-sale settings. It then may print the ticket, publish a
 * PostSaleInfo for the dialog, restart the cart and refresh stock alerts. Voided sales and errors
 * only show snackbars.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.material3.SnackbarDuration
import androidx.compose.material3.SnackbarHostState
import com.brarolia.pos.auth.model.AuthState
import com.brarolia.pos.cart.CartViewModel
import com.brarolia.pos.cart.CheckoutViewModel.SaleEffect
import com.brarolia.pos.cart.SaleIntent
import com.brarolia.pos.customer.ScoredSuggestion
import com.brarolia.pos.inventory2.StockAlertViewModel
import com.brarolia.pos.postsale.PostSaleDecision
import com.brarolia.pos.postsale.PostSaleMode
import com.brarolia.pos.postsale.PrintPreviewViewModel
import kotlinx.coroutines.flow.FlowCollector

private class SaleCompletionCollector(
    private val viewModel: PrintPreviewViewModel,
    private val printerService: com.brarolia.pos.printer.service.PrinterService,
    private val autoPrint: Boolean,
    private val snackbarHost: SnackbarHostState,
    private val isPrinting: androidx.compose.runtime.MutableState<Boolean>,
    private val errorMessage: androidx.compose.runtime.MutableState<String?>,
    private val customer: androidx.compose.runtime.MutableState<com.brarolia.pos.shared.api.dto.CustomerDto?>,
    private val lastCustomer: androidx.compose.runtime.MutableState<com.brarolia.pos.shared.api.dto.CustomerDto?>,
    private val lineItems: androidx.compose.runtime.MutableState<List<ScoredSuggestion>>,
    private val printJob: androidx.compose.runtime.MutableState<PostSaleInfo?>,
    private val saleState: androidx.compose.runtime.State<AuthState.Authenticated?>,
    private val cartViewModel: CartViewModel,
    private val registerId: String,
    private val analytics: StockAlertViewModel,
) : FlowCollector<SaleEffect> {

    /**
     * Collection goes through handleAction, which can also be called directly with an effect.
     */
    override suspend fun emit(value: SaleEffect) {
        handleAction(value)
    }

    suspend fun handleAction(action: SaleEffect) {
        when (action) {
            is SaleEffect.SaleConfirmed -> {
                isPrinting.value = false
                errorMessage.value = action.saleId
                // The customer is copied into lastCustomer before it is cleared, so the finished
                // sale's customer stays readable after the form resets.
                lastCustomer.value = customer.value
                customer.value = null
                lineItems.value = emptyList()

                val printerSettings = viewModel.stateFlow.value.printerConfig
                val postSaleConfig = printerService.currentState()
                // A printer counts as enabled only when it is switched on and has a non-blank
                // address; this only gates the drawer option in DIALOG mode.
                val printerEnabled = printerSettings.enabled && printerSettings.address.isNotBlank()
                // Email and WhatsApp are offered only when the config allows them and the
                // autoPrint constructor flag is true; with autoPrint false both stay false in
                // every mode.
                val emailAvailable = postSaleConfig.offerEmail && autoPrint
                val whatsAppAvailable = postSaleConfig.offerWhatsApp && autoPrint

                val decision = when (postSaleConfig.mode) {
                    PostSaleMode.AUTO_PRINT -> {
                        // In auto-print mode the dialog appears only for sharing: with offerEmail
                        // true, offerWhatsApp false and autoPrint true, showDialog is true with
                        // only email shown; with both false the ticket prints and no dialog opens.
                        val showDialog = emailAvailable || whatsAppAvailable
                        PostSaleDecision(
                            autoPrint = true,
                            showDialog = showDialog,
                            showPrint = false,
                            showDrawer = false,
                            showEmail = emailAvailable,
                            showWhatsApp = whatsAppAvailable,
                        )
                    }
                    PostSaleMode.DIALOG -> {
                        // Dialog mode always shows the dialog; its print button follows offerPrint
                        // alone, while the drawer also needs a configured printer.
                        PostSaleDecision(
                            autoPrint = false,
                            showDialog = true,
                            showPrint = postSaleConfig.offerPrint,
                            showDrawer = postSaleConfig.offerDrawer && printerEnabled,
                            showEmail = emailAvailable,
                            showWhatsApp = whatsAppAvailable,
                        )
                    }
                }

                if (decision.autoPrint) {
                    viewModel.handleAction(PrintPreviewViewModel.PreviewAction.PrintTicket(action.saleId))
                }

                if (decision.showDialog) {
                    val folio = action.folio
                    val saleId = action.saleId
                    // A null from fetchTemplate becomes 0, so PostSaleInfo always gets a number.
                    val totalCents = printerService.fetchTemplate(saleId) ?: 0L
                    val businessName = printerService.loadLogoFile("ticket_business_name", "Mi Negocio")
                    printJob.value = PostSaleInfo(saleId, folio, totalCents, businessName, decision)
                }

                // Both follow-ups run only with an authenticated session; when saleState is null
                // no new sale starts and no alert count is refreshed. The tenant id is passed as
                // the branch id.
                saleState.value?.let { auth ->
                    cartViewModel.handleIntent(
                        SaleIntent.Start(
                            userId = auth.user.id,
                            branchId = auth.tenantId,
                            registerId = registerId,
                        ),
                    )
                }
                saleState.value?.let { auth ->
                    analytics.refreshCriticalCount(auth.tenantId)
                }
                // showSnackbar suspends until the snackbar is dismissed, so it comes after the
                // other steps and the next effect waits until it closes.
                snackbarHost.showSnackbar(
                    message = "Venta ${action.folio} registrada",
                    duration = SnackbarDuration.Short,
                )
            }
            is SaleEffect.SaleVoided -> {
                snackbarHost.showSnackbar(
                    message = "Venta ${action.folio} anulada",
                    duration = SnackbarDuration.Short,
                )
            }
            is SaleEffect.ShowError -> {
                snackbarHost.showSnackbar(
                    message = action.message,
                    duration = SnackbarDuration.Short,
                )
            }
        }
    }
}
