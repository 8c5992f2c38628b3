/*
 * Drives the post-sale print screen: UI code sends PreviewAction values to handleAction, which
 * either updates PreviewState at once or launches a coroutine on the injected scope that calls the
 * ticket-rendering, printer, drawer, logo-storage and sharing services. Results come back two
 * ways: lasting UI state through stateFlow and one-off messages (snackbars, errors, URLs, success
 * signals) through effectFlow. Printing a sale renders the ticket, caches it in state with its
 * sale id and drawer flag, then tries the printer up to three times. A failure keeps that cache so
 * RetryPrint can resend it. Printer and logo settings are first loaded at construction by
 * dispatching LoadPrinterConfig.
 */
package com.brarolia.pos.postsale

import com.brarolia.pos.core.files.LogoImageInfo
import com.brarolia.pos.core.files.LogoRepository
import com.brarolia.pos.printing.CashDrawerOpener
import com.brarolia.pos.printing.DiscoveredPrinter
import com.brarolia.pos.printing.NoPrinterSource
import com.brarolia.pos.printing.Printer
import com.brarolia.pos.printing.PrinterLookup
import com.brarolia.pos.printer.service.LogoConfig
import com.brarolia.pos.printer.service.PrinterService
import com.brarolia.pos.printer.service.TicketShareService
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType
import com.brarolia.pos.shared.api.dto.TicketDataDto
import com.brarolia.pos.shared.api.dto.TicketLineDto
import com.brarolia.pos.shared.api.dto.TicketPaymentLineDto
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * ViewModel para el preview de impresión y configuración de impresora.
 */
class PrintPreviewViewModel(
    private val ticketRepository: PrinterService,
    private val printerManager: Printer,
    private val ticketBuilder: CashDrawerOpener,
    private val settings: LogoRepository,
    private val deviceFactory: TicketShareService,
    private val scope: CoroutineScope,
    private val logoStore: PrinterLookup = NoPrinterSource,
) {
    // ----- State & Effects -----

    data class PreviewState(
        val printerConfig: PrinterConfigDto = PrinterConfigDto(),
        val printerAvailable: Boolean = false,
        val currentTicket: TicketDataDto? = null,
        val currentSaleId: String? = null,
        val showPreview: Boolean = false,
        val showPrintError: Boolean = false,
        val printErrorMessage: String = "",
        val printErrorSaleId: String? = null,
        val printErrorOpenDrawer: Boolean = false,
        val showPrinterConfig: Boolean = false,
        val isPrinting: Boolean = false,
        val retryCount: Int = 0,
        val discoveredPrinters: List<DiscoveredPrinter>? = null,
        val isDiscovering: Boolean = false,
        val logoConfig: LogoConfig = LogoConfig(),
        val logoBytes: ByteArray? = null,
        val logoWarning: String? = null,
        val sendingEmail: Boolean = false,
        val sendingWhatsApp: Boolean = false,
    ) {
        /** Payload the printer uses — the logo is only sent when enabled. */
        val logoPayload: LogoImage?
            get() {
                // Returns null when no logo bytes are held, even if logoConfig.enabled is true.
                val bytes = logoBytes ?: return null
                // Bytes can stay in state while the logo is disabled. The payload is then null, so
                // prints carry no logo but the bytes are kept.
                return if (logoConfig.enabled) LogoImage(bytes, logoConfig.position) else null
            }
    }

    /**
     * Each intent the screen can raise. handleAction maps every case either to a direct state
     * change or to one launched flow.
     */
    sealed interface PreviewAction {
        data class ShowPreview(val saleId: String) : PreviewAction
        data class ViewTicketFromError(val saleId: String) : PreviewAction
        /**
         * The text fields and showSku fill a fixed sample ticket in testPrintFlow. No sale is
         * rendered for it.
         */
        data class TestPrint(
            val businessName: String,
            val branchName: String,
            val address: String,
            val footerMessage: String,
            val showSku: Boolean,
        ) : PreviewAction
        data object DismissPreview : PreviewAction
        data object DismissPrintError : PreviewAction
        data object ShowPrinterConfig : PreviewAction
        data object DismissPrinterConfig : PreviewAction
        data class SavePrinterConfig(val config: PrinterConfigDto) : PreviewAction
        data object LoadPrinterConfig : PreviewAction
        data class PrintTicket(val saleId: String) : PreviewAction
        data class Reprint(val saleId: String) : PreviewAction
        data object RetryPrint : PreviewAction
        data class DiscoverPrinters(val type: PrinterType) : PreviewAction
        /**
         * A non-null override is used for this one opening. Null falls back to the printerConfig
         * held in state.
         */
        data class OpenDrawer(val configOverride: PrinterConfigDto? = null) : PreviewAction
        data class PrintCashClose(val close: CashRegisterCloseDto) : PreviewAction
        // --- Logo / PrintImage ---
        class PrintImage(val bytes: ByteArray, val fileName: String) : PreviewAction
        /**
         * Only the position is changed. The enabled flag and file name of the current logoConfig
         * are kept.
         */
        data class SetLogoPosition(val position: LogoPosition) : PreviewAction
        /**
         * Deletes the stored logo file, if one is named, and resets the logo config to its
         * defaults.
         */
        data object RemoveLogo : PreviewAction
        // --- Send ticket ---
        data class SendByEmail(val saleId: String, val to: String, val message: String? = null) : PreviewAction
        data class SendByWhatsApp(val saleId: String, val phone: String) : PreviewAction
    }

    /**
     * One-shot signals for the UI. Unlike PreviewState they are not kept after delivery.
     */
    sealed interface PreviewEffect {
        data class ShowSnackbar(val message: String) : PreviewEffect
        data class ShowError(val message: String) : PreviewEffect
        data object PrintSuccess : PreviewEffect
        data object PreviewDismissed : PreviewEffect
        data class OpenUrl(val url: String) : PreviewEffect
        data object EmailSent : PreviewEffect
    }

    // ----- Flows -----

    private val mutableState = MutableStateFlow(PreviewState())
    /**
     * Read-only view of the state. A collector that subscribes late still receives the current
     * value, so dialog flags survive re-subscription.
     */
    val stateFlow: StateFlow<PreviewState> = mutableState.asStateFlow()

    /**
     * Effects have no replay: anything emitted while no collector is subscribed is lost. With a
     * slow collector up to 16 are buffered, and beyond that the oldest is dropped, so tryEmit
     * never fails.
     */
    private val mutableEffects =
        MutableSharedFlow<PreviewEffect>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val effectFlow: SharedFlow<PreviewEffect> = mutableEffects.asSharedFlow()

    // The stored printer and logo config is read once at creation, so a sale can print without
    // the settings screen having been opened.
    init {
        // The load runs on scope, so until it finishes printerAvailable is still false. A
        // PrintTicket sent before then goes to the preview instead of the printer.
        handleAction(PreviewAction.LoadPrinterConfig)
    }

    // ----- Action handling -----
    fun handleAction(action: PreviewAction) {
        // Cases without a launch change state synchronously on the caller's thread. Launched cases
        // run concurrently, so they may finish in a different order from the one in which they
        // were dispatched.
        when (action) {
            is PreviewAction.ShowPreview -> loadTicket(action.saleId)
            is PreviewAction.ViewTicketFromError -> {
                // Hides the error dialog but keeps printErrorSaleId, so RetryPrint still works
                // after viewing. loadTicket then replaces currentTicket with a fresh render.
                mutableState.value = mutableState.value.copy(showPrintError = false, printErrorMessage = "")
                loadTicket(action.saleId)
            }
            is PreviewAction.SendByEmail -> scope.launch { sendByEmailFlow(action.saleId, action.to, action.message) }
            is PreviewAction.SendByWhatsApp -> {
                // The send is launched only when normalizePhone returns non-null. Otherwise only
                // the error effect is emitted.
                val phone = normalizePhone(action.phone)
                if (phone != null) scope.launch { sendWhatsAppFlow(action.saleId, phone) }
                else mutableEffects.tryEmit(PreviewEffect.ShowError("Teléfono inválido: se requieren 10 dígitos"))
            }
            PreviewAction.DismissPreview -> {
                // Clearing currentTicket here means a later RetryPrint renders the sale again
                // instead of reusing the cache.
                mutableState.value = mutableState.value.copy(showPreview = false, currentSaleId = null, currentTicket = null)
                mutableEffects.tryEmit(PreviewEffect.PreviewDismissed)
            }
            PreviewAction.DismissPrintError -> {
                // With printErrorSaleId cleared, RetryPrint does nothing until another print
                // records a sale id.
                mutableState.value =
                    mutableState.value.copy(showPrintError = false, printErrorMessage = "", currentTicket = null, printErrorSaleId = null)
            }
            PreviewAction.ShowPrinterConfig -> mutableState.value = mutableState.value.copy(showPrinterConfig = true)
            // The discovery list goes back to null, so reopening the dialog doesn't show the
            // results of a previous search.
            PreviewAction.DismissPrinterConfig -> mutableState.value =
                mutableState.value.copy(showPrinterConfig = false, discoveredPrinters = null)

            is PreviewAction.SavePrinterConfig -> scope.launch { savePrinterConfigFlow(action.config) }
            // Sending this action again reloads both printer and logo config and tests the
            // connection again.
            PreviewAction.LoadPrinterConfig -> scope.launch { loadPrinterConfigFlow() }
            is PreviewAction.PrintTicket -> printSale(action.saleId, openDrawer = false)
            is PreviewAction.Reprint -> printSale(action.saleId, openDrawer = true)
            PreviewAction.RetryPrint -> {
                // printSale records the sale id before any printer attempt, so retry is possible
                // even after the no-printer preview path.
                val sid = mutableState.value.printErrorSaleId
                if (sid != null) {
                    mutableState.value = mutableState.value.copy(showPrintError = false, printErrorMessage = "")
                    val ticket = mutableState.value.currentTicket
                    // The cached ticket is reused while it exists. Success and DismissPrintError
                    // clear it, and then the sale is rendered again. The cached ticket keeps the
                    // drawer flag stored with the failed print.
                    val openDrawer = mutableState.value.printErrorOpenDrawer
                    if (ticket != null) scope.launch { printWithRetries(ticket, sid, openDrawer) } else printSale(sid, openDrawer = false)
                }
            }
            is PreviewAction.DiscoverPrinters -> scope.launch { discoverPrintersFlow(action.type) }
            is PreviewAction.OpenDrawer -> scope.launch { openDrawerFlow(action.configOverride) }
            is PreviewAction.PrintCashClose -> scope.launch { printCashCloseFlow(action.close) }
            is PreviewAction.PrintImage -> scope.launch { uploadLogoFlow(action.bytes, action.fileName) }
            is PreviewAction.SetLogoPosition -> scope.launch { setLogoPositionFlow(action.position) }
            PreviewAction.RemoveLogo -> scope.launch { removeLogoFlow() }
            is PreviewAction.TestPrint -> scope.launch { testPrintFlow(action) }
        }
    }

    /**
     * Renders the sale, caches it, works out the drawer flag, then prints or falls back to the
     * preview. PrintTicket passes false and Reprint passes true. The cache is used by RetryPrint.
     */
    private fun printSale(saleId: String, openDrawer: Boolean) {
        scope.launch {
            try {
                mutableState.value = mutableState.value.copy(isPrinting = true, retryCount = 0)

                // The openDrawer argument is forwarded as renderTicket's flag, so it is true only
                // for Reprint.
                val ticket = ticketRepository.renderTicket(saleId, openDrawer)

                // For PrintTicket with openDrawerOnSale enabled, this is !false && true = true.
                // For Reprint it is !true && … = false, so a reprint never opens the drawer.
                val openDrawerOnSale = !openDrawer && mutableState.value.printerConfig.openDrawerOnSale

                // The drawer flag is cached alongside the ticket so a later RetryPrint sends the
                // same flag as the failed attempt.
                mutableState.value =
                    mutableState.value.copy(
                        currentTicket = ticket,
                        currentSaleId = saleId,
                        printErrorSaleId = saleId,
                        printErrorOpenDrawer = openDrawerOnSale,
                    )

                // Without a working printer the rendered ticket is only shown in the preview.
                // isPrinting is reset and no attempt is made.
                if (!mutableState.value.printerAvailable) {
                    mutableState.value = mutableState.value.copy(isPrinting = false, showPreview = true)
                    return@launch
                }

                printWithRetries(ticket, saleId, openDrawerOnSale)
            } catch (ex: Exception) {
                // printWithRetries catches its own printer errors, so this branch shows rendering
                // failures in the error dialog.
                mutableState.value = mutableState.value.copy(
                    isPrinting = false,
                    showPrintError = true,
                    printErrorMessage = "Error al preparar ticket: ${ex.message}",
                    printErrorSaleId = saleId,
                )
            }
        }
    }

    /**
     * Tries one ticket up to three times using the config and logo payload held in state at each
     * attempt. It ends either with PrintSuccess or with the error dialog.
     */
    private suspend fun printWithRetries(
        ticket: TicketDataDto,
        saleId: String,
        openDrawer: Boolean = false,
    ) {
        var lastError = ""
        // Attempts run back to back. retryCount shows how many attempts have failed so far, from 1
        // to 3.
        for (attempt in 1..3) {
            try {
                printerManager.printTicket(ticket, mutableState.value.printerConfig, mutableState.value.logoPayload, openDrawer)
                // Success clears only the cached ticket. printErrorSaleId stays set, so a later
                // RetryPrint renders the sale again.
                mutableState.value = mutableState.value.copy(isPrinting = false, currentTicket = null)
                mutableEffects.tryEmit(PreviewEffect.PrintSuccess)
                return
            } catch (ex: Exception) {
                // An exception without a message is reported with a generic text.
                lastError = ex.message ?: "Error desconocido"
                mutableState.value = mutableState.value.copy(retryCount = attempt)
                println("Intento de impresión $attempt/3 fallido: $lastError")
            }
        }
        // Reached only after all three attempts throw. The dialog shows the message of the third
        // failure.
        mutableState.value = mutableState.value.copy(
            isPrinting = false,
            showPrintError = true,
            printErrorMessage = lastError,
            printErrorSaleId = saleId,
        )
    }

    /**
     * Used for viewing only: it renders with the flag false and opens the preview. A failure emits
     * an error effect and leaves state unchanged.
     */
    private fun loadTicket(saleId: String) {
        scope.launch {
            try {
                val ticket = ticketRepository.renderTicket(saleId, false)
                mutableState.value = mutableState.value.copy(showPreview = true, currentTicket = ticket, currentSaleId = saleId)
            } catch (ex: Exception) {
                mutableEffects.tryEmit(PreviewEffect.ShowError("Error al cargar ticket: ${ex.message}"))
            }
        }
    }

    /**
     * Joins every warning that applies with newlines, or returns null when none does. For example,
     * an 800 px color image gives both lines, and a 500 px monochrome image gives null.
     */
    private fun buildImageWarning(info: LogoImageInfo): String? =
        buildList {
            // Only widths strictly above 576 px trigger this warning. Exactly 576 px does not.
            if (info.widthPx > 576) {
                add("La imagen se reescalara al ancho del papel; podria perder nitidez.")
            }
            if (info.isColor) {
                add("Se imprimira en blanco y negro; los colores se convertiran a puntos.")
            }
        }.takeIf { it.isNotEmpty() }?.joinToString("\n")

    /**
     * Searches through logoStore for printers of the requested type and exposes the result in
     * discoveredPrinters.
     */
    private suspend fun discoverPrintersFlow(printerType: PrinterType) {
        // Null while a search is running or before any search has been made.
        mutableState.value = mutableState.value.copy(discoveredPrinters = null, isDiscovering = true)
        try {
            val printers = logoStore.findPrinters(printerType)
            mutableState.value = mutableState.value.copy(discoveredPrinters = printers, isDiscovering = false)
        } catch (e: Exception) {
            // An empty list, not null, marks a finished search that failed, so the UI can tell it
            // apart from one still running.
            mutableState.value = mutableState.value.copy(discoveredPrinters = emptyList(), isDiscovering = false)
            // tryEmit never suspends; past the buffer the oldest effect is dropped.
            mutableEffects.tryEmit(PreviewEffect.ShowError("Error al buscar impresoras: ${e.message}"))
        }
    }

    /**
     * Reads the printer and logo config and tests the connection. State is updated only after
     * every step succeeds.
     */
    private suspend fun loadPrinterConfigFlow() {
        try {
            val config = ticketRepository.getPrinterConfig()
            // The connection is tested only when the config is enabled and the address is not
            // blank. Otherwise the printer counts as unavailable without contacting it.
            val isWorking = if (config.enabled && config.address.isNotBlank()) {
                printerManager.testConnection(config)
            } else false
            val logoConfig = ticketRepository.getLogoConfig()
            // The logo file is read only when the logo is enabled and names a file. Otherwise
            // logoBytes becomes null.
            val logoBytes = if (logoConfig.enabled && logoConfig.fileName.isNotBlank()) {
                settings.loadLogo(logoConfig.fileName)
            } else null
            // All four fields are set in one copy. If any earlier call throws, they keep their old
            // values and only printerAvailable becomes false.
            mutableState.value = mutableState.value.copy(
                printerConfig = config,
                printerAvailable = isWorking,
                logoConfig = logoConfig,
                logoBytes = logoBytes
            )
        } catch (e: Exception) {
            mutableState.value = mutableState.value.copy(printerAvailable = false)
            println("Error al cargar configuración de impresora: ${e.message}")
        }
    }

    /**
     * Stores the image, switches the logo on with the file name returned by saveLogo, persists
     * that config, then computes the warning shown for the image.
     */
    private suspend fun uploadLogoFlow(logoBytes: ByteArray, logoName: String) {
        try {
            val fileName = settings.saveLogo(logoBytes, logoName)
            val updatedConfig = mutableState.value.logoConfig.copy(enabled = true, fileName = fileName)
            // The config is persisted before inspection. If inspectLogo throws, the stored config
            // already names the new file while state keeps its old logo values.
            ticketRepository.setCurrentState(updatedConfig)
            val inspection = settings.inspectLogo(logoBytes)
            mutableState.value = mutableState.value.copy(
                logoConfig = updatedConfig,
                logoBytes = logoBytes,
                logoWarning = buildImageWarning(inspection)
            )
        } catch (e: Exception) {
            mutableEffects.tryEmit(PreviewEffect.ShowError("No se pudo cargar el logo: ${e.message}"))
        }
    }

    /**
     * Opens the drawer with the override or the current config. The outcome is reported as a
     * snackbar or an error effect.
     */
    private suspend fun openDrawerFlow(config: PrinterConfigDto?) {
        try {
            val activeConfig = config ?: mutableState.value.printerConfig
            ticketBuilder.openDrawer(activeConfig)
            mutableEffects.tryEmit(PreviewEffect.ShowSnackbar("Cajon abierto"))
        } catch (e: Exception) {
            mutableEffects.tryEmit(PreviewEffect.ShowError("No se pudo abrir el cajon: ${e.message}"))
        }
    }

    /**
     * Mirrors printSale for a cash-register close. The close id is stored as printErrorSaleId,
     * currentSaleId is null and the drawer flag is false.
     */
    private suspend fun printCashCloseFlow(closeDto: CashRegisterCloseDto) {
        try {
            mutableState.value = mutableState.value.copy(isPrinting = true, retryCount = 0)
            val ticket = ticketRepository.buildCloseTicket(closeDto)
            mutableState.value = mutableState.value.copy(
                currentTicket = ticket,
                currentSaleId = null,
                printErrorSaleId = closeDto.id,
                printErrorOpenDrawer = false
            )
            if (!mutableState.value.printerAvailable) {
                mutableState.value = mutableState.value.copy(showPreview = true, isPrinting = false)
                return
            }
            // No drawer flag is passed, so the default of false is used.
            printWithRetries(ticket, closeDto.id)
        } catch (e: Exception) {
            mutableState.value = mutableState.value.copy(
                showPrintError = true,
                printErrorMessage = "Error al preparar corte: ${e.message}",
                printErrorSaleId = closeDto.id,
                isPrinting = false
            )
        }
    }

    /**
     * The file name is captured before the try, so deletion uses the config that was current when
     * the action started.
     */
    private suspend fun removeLogoFlow() {
        val currentLogoUri = mutableState.value.logoConfig.fileName
        try {
            // A blank file name skips deletion, but the config is still reset.
            if (currentLogoUri.isNotBlank()) {
                settings.deleteLogo(currentLogoUri)
            }
            // Runs only if deletion succeeded. A throwing deleteLogo leaves both the persisted
            // config and state unchanged.
            ticketRepository.setCurrentState(LogoConfig())
            mutableState.value = mutableState.value.copy(
                logoConfig = LogoConfig(),
                logoBytes = null,
                logoWarning = null,
            )
        } catch (e: Exception) {
            mutableEffects.tryEmit(
                PreviewEffect.ShowError("No se pudo quitar el logo: ${e.message}")
            )
        }
    }

    /**
     * Persists the config first and then tests it. Only when both succeed does state change and
     * the dialog close.
     */
    private suspend fun savePrinterConfigFlow(config: PrinterConfigDto) {
        try {
            // If saving succeeds but testConnection throws, the config is stored while state still
            // holds the old one, and an error effect is shown.
            ticketRepository.savePrinterConfig(config)

            // Verificar conexión
            val isConnected =
                if (config.enabled && config.address.isNotBlank()) {
                    printerManager.testConnection(config)
                } else {
                    false
                }

            // Clearing the print error means an earlier print failure stops showing once a new
            // config is saved.
            mutableState.value =
                mutableState.value.copy(
                    printerConfig = config,
                    printerAvailable = isConnected,
                    showPrinterConfig = false,
                    showPrintError = false,
                )

            // printErrorMessage and printErrorSaleId are kept, so RetryPrint can still resend the
            // failed ticket with the new config.
            mutableEffects.tryEmit(PreviewEffect.ShowSnackbar("Configuración de impresora guardada"))
        } catch (e: Exception) {
            mutableEffects.tryEmit(PreviewEffect.ShowError("Error al guardar configuración: ${e.message}"))
        }
    }

    /**
     * Renders the sale and sends it by email. sendingEmail stays true until the finally block.
     */
    private suspend fun sendByEmailFlow(folio: String, email: String, message: String?) {
        mutableState.value =
            mutableState.value.copy(
                sendingEmail = true,
            )
        try {
            // Tickets rendered for sending or linking always pass isReprint = false.
            val ticket = ticketRepository.renderTicket(folio, false)
            // The optional message goes in the customer-name slot; the store is the ticket's
            // business name.
            val resultado = deviceFactory.sendTicket(ticket, email, message.orEmpty(), ticket.businessName)
            // On success the snackbar is emitted before EmailSent. A failure without a message
            // falls back to a generic text.
            resultado.fold(
                onSuccess = {
                    mutableEffects.tryEmit(
                        PreviewEffect.ShowSnackbar("Ticket enviado a $email")
                    )
                    mutableEffects.tryEmit(
                        PreviewEffect.EmailSent
                    )
                },
                onFailure = { error ->
                    mutableEffects.tryEmit(
                        PreviewEffect.ShowError(
                            error.message ?: "No se pudo enviar el ticket"
                        )
                    )
                },
            )
        } catch (e: Exception) {
            mutableEffects.tryEmit(
                PreviewEffect.ShowError(
                    "Error al preparar ticket: ${e.message}"
                )
            )
        } finally {
            // Runs on every path, including a rendering exception, so the sending flag never stays
            // set.
            mutableState.value =
                mutableState.value.copy(
                    sendingEmail = false,
                )
        }
    }

    /**
     * Asks for a share link, wraps it with the phone, business name, folio and total into a link
     * from buildWhatsAppLink, and emits that link as OpenUrl for the UI to open.
     */
    private suspend fun sendWhatsAppFlow(folio: String, phone: String) {
        mutableState.value =
            mutableState.value.copy(
                sendingWhatsApp = true,
            )
        try {
            val ticket = ticketRepository.renderTicket(folio, false)
            // Failures of the link service arrive through the Result, while a throw from
            // renderTicket lands in the catch below.
            val resultado = deviceFactory.createShareLink(ticket, ticket.businessName)
            resultado.fold(
                onSuccess = { shareLinkResponse ->
                    val url =
                        buildWhatsAppLink(
                            phone = phone,
                            shopName = ticket.businessName,
                            folio = ticket.folio,
                            totalCents = ticket.totalCents,
                            link = shareLinkResponse.url,
                        )
                    mutableEffects.tryEmit(
                        PreviewEffect.OpenUrl(url)
                    )
                    mutableEffects.tryEmit(
                        PreviewEffect.ShowSnackbar("Enlace del ticket generado")
                    )
                },
                onFailure = { error ->
                    mutableEffects.tryEmit(
                        PreviewEffect.ShowError(
                            error.message ?: "No se pudo generar el enlace"
                        )
                    )
                },
            )
        } catch (e: Exception) {
            mutableEffects.tryEmit(
                PreviewEffect.ShowError(
                    "Error al preparar ticket: ${e.message}"
                )
            )
        } finally {
            mutableState.value =
                mutableState.value.copy(
                    sendingWhatsApp = false,
                )
        }
    }

    /**
     * The new position is persisted first. State changes only when persisting succeeds.
     */
    private suspend fun setLogoPositionFlow(position: LogoPosition) {
        try {
            val updatedConfig = mutableState.value.logoConfig.copy(position = position)
            ticketRepository.setCurrentState(updatedConfig)
            mutableState.value = mutableState.value.copy(logoConfig = updatedConfig)
        } catch (e: Exception) {
            mutableEffects.tryEmit(PreviewEffect.ShowError("No se pudo guardar la posición: ${e.message}"))
        }
    }

    /**
     * Prints a fixed sample: one line and one cash payment, each of 1000 cents, with a SKU only
     * when showSku is set. It doesn't touch isPrinting, retryCount or the cached ticket.
     */
    private suspend fun testPrintFlow(section: PreviewAction.TestPrint) {
        try {
            val testTicket = TicketDataDto(
                businessName = section.businessName,
                branchName = section.branchName,
                address = section.address,
                folio = "TEST-001",
                dateTime = "14/04/2026 12:00",
                lines = listOf(
                    TicketLineDto(
                        productName = "Producto de prueba",
                        quantity = 1.0,
                        unit = "PIEZA",
                        unitPriceCents = 1000,
                        lineTotalCents = 1000,
                        sku = if (section.showSku) "SKU-001" else null
                    )
                ),
                payments = listOf(
                    TicketPaymentLineDto(
                        method = "Efectivo",
                        amountCents = 1000
                    )
                ),
                subtotalCents = 1000,
                discountCents = 0,
                totalCents = 1000,
                footerMessage = section.footerMessage,
                showSku = section.showSku
            )

            // A single attempt without retries, using the config and logo payload held in state,
            // so a config must be saved before it can be tested here.
            printerManager.printTicket(testTicket, mutableState.value.printerConfig, mutableState.value.logoPayload)
            mutableEffects.tryEmit(PreviewEffect.ShowSnackbar("Impresión de prueba exitosa"))
        } catch (e: Exception) {
            mutableEffects.tryEmit(PreviewEffect.ShowError("Error en impresión de prueba: ${e.message}"))
        }
    }

    companion object
}
