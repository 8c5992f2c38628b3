package com.brarolia.pos.postsale

import com.brarolia.pos.core.files.LogoRepository
import com.brarolia.pos.printer.service.LogoConfig
import com.brarolia.pos.feature.postsale.data.PostSaleRepository
import com.brarolia.pos.feature.postsale.data.TicketSharePort
import com.brarolia.pos.printer.service.PrinterService
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.TicketDataDto

class PrintPreviewViewModel(
    private val ticketRepository: PostSaleRepository,
    private val printerManager: PrinterService,
    private val settings: SettingsRepository,
    private val logoRepository: LogoRepository,
    private val ticketShareService: TicketSharePort,
) {

    private suspend fun removeLogo() {
        val currentLogoUri = _state.value.logoConfig.fileName
        try {
            // A blank file name means no stored logo file, so only the config and state are reset.
            if (currentLogoUri.isNotBlank()) {
                logoRepository.deleteLogo(currentLogoUri)
            }
            // The empty config is persisted before the UI state is cleared, so if deletion or
            // saving throws, the preview keeps the old logo and only an error effect is emitted.
            ticketRepository.setCurrentState(LogoConfig())
            _state.value = _state.value.copy(
                logoConfig = LogoConfig(),
                logoPreview = null,
                pendingLogoUri = null,
            )
        } catch (e: Exception) {
            _effects.trySend(
                PreviewEffect.ShowError("No se pudo quitar el logo: ${e.message}")
            )
        }
    }

    private suspend fun printTicket(ticket: TicketDataDto, folio: String) {
        // Every print request starts from a zero retry count. The drawer flag passed below is read
        // from the state at this moment.
        _state.value = _state.value.copy(
            isPrinting = true,
            printRetryCount = 0,
        )
        printWithRetries(ticket, folio, _state.value.printErrorOpenDrawer)
    }

    private suspend fun savePrinterConfig(config: PrinterConfigDto) {
        try {
            // The config is stored even if the connection test later fails. Only an enabled
            // printer with a non-blank address is tested; any other config counts as not
            // configured.
            ticketRepository.savePrinterConfig(config)

            // Verificar conexión
            val isConnected =
                if (config.enabled && config.address.isNotBlank()) {
                    printerManager.testConnection(config)
                } else {
                    false
                }

            // Clearing printError means an earlier print failure stops showing once a new config
            // is saved.
            _state.value =
                _state.value.copy(
                    printerConfig = config,
                    isPrinterConfigured = isConnected,
                    showPrinterConfigDialog = false,
                    printError = null,
                )

            _effects.trySend(PreviewEffect.ShowSnackbar("Configuración de impresora guardada"))
        } catch (e: Exception) {
            _effects.trySend(PreviewEffect.ShowError("Error al guardar configuración: ${e.message}"))
        }
    }

    private suspend fun sendTicket(folio: String, email: String, phoneE164: String?) {
        _state.value =
            _state.value.copy(
                isSendingEmail = true,
            )
        try {
            // Tickets rendered for sending or linking always pass openDrawer = false.
            val ticket = ticketRepository.renderTicket(folio, openDrawer = false)
            // The rendered ticket's folio is used here, not the folio argument.
            val resultado = ticketShareService.sendTicket(ticket, ticket.folio, email, phoneE164)
            resultado.fold(
                onSuccess = {
                    _effects.trySend(
                        PreviewEffect.ShowSnackbar("Ticket enviado a $email")
                    )
                    _effects.trySend(
                        PreviewEffect.EmailSent
                    )
                },
                onFailure = { error ->
                    _effects.trySend(
                        PreviewEffect.ShowError(
                            error.message ?: "No se pudo enviar el ticket"
                        )
                    )
                },
            )
        } catch (e: Exception) {
            _effects.trySend(
                PreviewEffect.ShowError(
                    "Error al preparar ticket: ${e.message}"
                )
            )
        } finally {
            // Runs after success, failure or exception alike, so the sending flag is always
            // cleared.
            _state.value =
                _state.value.copy(
                    isSendingEmail = false,
                )
        }
    }

    private suspend fun createShareLink(folio: String, storeName: String) {
        _state.value =
            _state.value.copy(
                isGeneratingShareLink = true,
            )
        try {
            val ticket = ticketRepository.renderTicket(folio, openDrawer = false)
            val resultado = ticketShareService.createShareLink(ticket, ticket.folio)
            resultado.fold(
                onSuccess = { shareLinkResponse ->
                    val url =
                        buildWhatsAppLink(
                            storeName = storeName,
                            businessName = ticket.businessName,
                            folio = ticket.folio,
                            totalCents = ticket.totalCents,
                            shareLinkUrl = shareLinkResponse.url,
                        )
                    _effects.trySend(
                        PreviewEffect.OpenUrl(url)
                    )
                    _effects.trySend(
                        PreviewEffect.ShowSnackbar("Enlace del ticket generado")
                    )
                },
                onFailure = { error ->
                    _effects.trySend(
                        PreviewEffect.ShowError(
                            error.message ?: "No se pudo generar el enlace"
                        )
                    )
                },
            )
        } catch (e: Exception) {
            _effects.trySend(
                PreviewEffect.ShowError(
                    "Error al preparar ticket: ${e.message}"
                )
            )
        } finally {
            // Runs on every path, so the link-generation flag is always cleared.
            _state.value =
                _state.value.copy(
                    isGeneratingShareLink = false,
                )
        }
    }

}
