package com.brarolia.pos.postsale

import com.brarolia.pos.printing.PrinterManager
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.brarolia.pos.shared.api.dto.TicketDataDto
import com.brarolia.pos.shared.api.dto.TicketLineDto
import com.brarolia.pos.shared.api.dto.TicketPaymentLineDto

internal class PrintPreviewViewModel(
    private val ticketRepository: TicketRepository,
    private val printerRepository: PrinterRepository,
    private val printerManager: PrinterManager,
    private val cloudinaryService: CloudinaryService
) {
    /**
     * Effects are one-shot events; trySend never suspends, and once the buffer is full a new
     * effect is dropped rather than queued.
     */
    private val mutableEffects = kotlinx.coroutines.channels.Channel<PreviewEffect>(kotlinx.coroutines.channels.Channel.BUFFERED)

    /**
     * Persists first and updates state only on success, so the UI never shows a position that was
     * not saved.
     */
    private suspend fun saveLogoPosition(position: LogoPosition) {
        try {
            val updatedConfig = mutableState.value.logoConfig.copy(position = position)
            ticketRepository.setCurrentState(updatedConfig)
            mutableState.value = mutableState.value.copy(logoConfig = updatedConfig)
        } catch (e: Exception) {
            mutableEffects.trySend(PreviewEffect.ShowError("No se pudo guardar la posición: ${e.message}"))
        }
    }

    /**
     * Builds a fixed one-line ticket whose amounts agree: 1 × 1000 cents = 1000 subtotal, total
     * and cash payment.
     */
    private suspend fun testPrint(section: PreviewAction.TestPrint) {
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

            // Uses the printer config and logo currently held in state. The snackbar is sent only
            // if printing does not throw.
            printerManager.printTicket(testTicket, mutableState.value.printerConfig, mutableState.value.logoPayload)
            mutableEffects.trySend(PreviewEffect.ShowSnackbar("Impresión de prueba exitosa"))
        } catch (e: Exception) {
            mutableEffects.trySend(PreviewEffect.ShowError("Error en impresión de prueba: ${e.message}"))
        }
    }
}
