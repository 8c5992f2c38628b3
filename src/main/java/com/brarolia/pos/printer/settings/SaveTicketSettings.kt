/*
 * Saves each ticket template field through the printer service, stores the post-sale draft,
 * mirrors both into UI state, and then asks the preview model to save the printer configuration.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.MutableState
import com.brarolia.pos.postsale.PostSaleConfig
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.printer.service.PrinterService
import com.brarolia.pos.shared.api.dto.PrinterConfigDto

internal class SaveTicketSettings(
    private val repository: PrinterService,
    private val settings: TicketTemplateSettings,
    private val draft: PostSaleConfig,
    private val events: PrintPreviewViewModel,
    private val printerConfig: PrinterConfigDto,
    private val settingsState: MutableState<TicketTemplateSettings>,
    private val draftState: MutableState<PostSaleConfig>
) {
    suspend fun run() {
        // Each field is stored under its own key; if any call throws, the remaining saves and all
        // state updates are skipped.
        repository.saveLogoFile("ticket_business_name", settings.businessName)
        repository.saveLogoFile("ticket_branch_name", settings.branchName)
        repository.saveLogoFile("ticket_address", settings.address)
        repository.saveLogoFile("ticket_footer_message", settings.footerMessage)
        repository.saveLogoFile("ticket_show_sku", settings.showSku.toString())
        repository.setCurrentState(draft)
        // UI state changes only after every save call has returned.
        settingsState.value = settings
        draftState.value = draft
        events.handleAction(PrintPreviewViewModel.PreviewAction.SavePrinterConfig(printerConfig))
    }
}
