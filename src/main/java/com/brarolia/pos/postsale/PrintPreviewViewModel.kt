package com.brarolia.pos.postsale

import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.receiveAsFlow
import org.koin.core.component.KoinComponent

class PrintPreviewViewModel : KoinComponent {

    private val _uiState = MutableStateFlow(PrintPreviewUiState())
    val uiState: StateFlow<PrintPreviewUiState> = _uiState.asStateFlow()
    private val _effects = Channel<PreviewEffect>(Channel.BUFFERED)
    val effects = _effects.receiveAsFlow()

    private suspend fun searchPrinters(printerType: PrinterType) {
        // A null list marks a search in progress, kept apart from an empty result.
        _uiState.value = _uiState.value.copy(discoveringPrinters = null, isDiscovering = true)
        try {
            val printers = logoStore.findPrinters(printerType)
            _uiState.value = _uiState.value.copy(discoveringPrinters = printers, isDiscovering = false)
        } catch (e: Exception) {
            // On failure the list becomes empty rather than null, so the search reads as finished
            // with no printers.
            _uiState.value = _uiState.value.copy(discoveringPrinters = emptyList(), isDiscovering = false)
            // trySend never suspends; with the buffered channel full, the error is dropped.
            _effects.trySend(PreviewEffect.ShowError("Error al buscar impresoras: ${e.message}"))
        }
    }

    private suspend fun loadPrinterConfig() {
        try {
            val config = ticketRepository.getPrinterConfig()
            // The printer is probed only when enabled and addressed; otherwise it counts as
            // disconnected without any connection attempt.
            val isWorking = if (config.enabled && config.address.isNotBlank()) {
                printerManager.testConnection(config)
            } else false
            val logoConfig = ticketRepository.getLogoConfig()
            val logoBytes = if (logoConfig.enabled && logoConfig.fileName.isNotBlank()) {
                settings.loadLogo(logoConfig.fileName)
            } else null
            _uiState.value = _uiState.value.copy(
                printerConfig = config,
                isPrinterConnected = isWorking,
                currentLogoConfig = logoConfig,
                currentLogoBytes = logoBytes
            )
        } catch (e: Exception) {
            // Only the connection flag is reset; earlier config and logo stay in state.
            _uiState.value = _uiState.value.copy(isPrinterConnected = false)
            println("Error al cargar configuración de impresora: ${e.message}")
        }
    }

    private suspend fun uploadLogo(logoBytes: ByteArray, logoName: String) {
        try {
            val fileName = settings.saveLogo(logoBytes, logoName)
            // The repository is updated before inspection, so an inspection failure leaves it
            // ahead of the UI state.
            val updatedConfig = _uiState.value.currentLogoConfig.copy(enabled = true, fileName = fileName)
            ticketRepository.setCurrentState(updatedConfig)
            val inspection = settings.inspectLogo(logoBytes)
            _uiState.value = _uiState.value.copy(
                currentLogoConfig = updatedConfig,
                currentLogoBytes = logoBytes,
                logoWarning = buildImageWarning(inspection)
            )
        } catch (e: Exception) {
            _effects.trySend(PreviewEffect.ShowError("No se pudo cargar el logo: ${e.message}"))
        }
    }

    private suspend fun openCashDrawer(config: PrinterConfigDto?) {
        try {
            // A null argument falls back to the printer config already in state.
            val activeConfig = config ?: _uiState.value.printerConfig
            ticketBuilder.openDrawer(activeConfig)
            _effects.trySend(PreviewEffect.ShowSnackbar("Cajon abierto"))
        } catch (e: Exception) {
            _effects.trySend(PreviewEffect.ShowError("No se pudo abrir el cajon: ${e.message}"))
        }
    }

    private suspend fun prepareCashClose(closeDto: CashRegisterCloseDto) {
        try {
            _uiState.value = _uiState.value.copy(isPreparingClose = true, closeRetryStep = 0)
            val ticket = ticketRepository.buildCloseTicket(closeDto)
            // A close has no sale, so its id is used for error retries, and a retry must not open
            // the drawer.
            _uiState.value = _uiState.value.copy(
                ticketToPrint = ticket,
                currentSaleId = null,
                printErrorSaleId = closeDto.id,
                printErrorShouldOpenCashDrawer = false
            )
            // Without a connected printer the ticket is only previewed.
            if (!_uiState.value.isPrinterConnected) {
                _uiState.value = _uiState.value.copy(showPreview = true, isPreparingClose = false)
                return
            }
            printWithRetries(ticket, closeDto.id)
        } catch (e: Exception) {
            // This also catches failures thrown by printWithRetries.
            _uiState.value = _uiState.value.copy(
                showPrintError = true,
                printErrorMessage = "Error al preparar corte: ${e.message}",
                printErrorSaleId = closeDto.id,
                isPreparingClose = false
            )
        }
    }

}
