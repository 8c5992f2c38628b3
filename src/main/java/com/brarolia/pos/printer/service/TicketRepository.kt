/*
 * Builds printable ticket data from the database and saves printer, logo and post-sale settings as
 * string key-value rows. Every setting passes through readSetting, which returns a default when
 * the key has no row, and writeSetting, which upserts. Booleans and enums are stored as text and
 * parsed back, and an unknown enum name falls back to a default. renderTicket joins a sale with
 * its items, payments and returns, scaling lines to the remaining quantity. buildCloseTicket puts
 * a register close into the same ticket shape so one printer path can print both.
 */
package com.brarolia.pos.printer.service

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.postsale.PostSaleConfig
import com.brarolia.pos.postsale.PostSaleMode
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.brarolia.pos.shared.api.dto.PaperWidth
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.PrinterType
import com.brarolia.pos.shared.api.dto.RefundMethod
import com.brarolia.pos.shared.api.dto.TicketDataDto
import com.brarolia.pos.shared.api.dto.TicketLineDto
import com.brarolia.pos.shared.api.dto.TicketPaymentLineDto
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime
import kotlin.math.roundToLong

/**
 * Arma el dto del ticket leyendo la configuracion del negocio al momento de generarlo.
 */
class TicketRepository(private val db: EnaroDb) : PrinterService {

    /**
     * Throws IllegalStateException when the sale id has no row. Items and payments may be empty,
     * which gives a ticket with no lines or payments.
     */
    override fun renderTicket(saleId: String, isReprint: Boolean): TicketDataDto {
        val sale = db.saleQueries.selectById(saleId).executeAsOneOrNull()
            ?: error("Venta no encontrada: $saleId")
        val items = db.saleItemQueries.selectBySaleId(saleId).executeAsList()
        val payments = db.paymentQueries.selectBySaleId(saleId).executeAsList()

        val businessName = readSetting("ticket_business_name", "Mi Negocio")
        val branchName = readSetting("ticket_branch_name", "")
        val address = readSetting("ticket_address", "")
        val footer = readSetting("ticket_footer_message", "Gracias por su compra!")
        val showSku = readSetting("ticket_show_sku", "false").toBoolean()

        val cashPayment = payments.firstOrNull { it.method == CASH }
        // The amount handed over is rebuilt as total plus change instead of being read from the
        // cash payment: a total of 8500 with change of 1500 gives 10000. It stays null when no
        // payment has the CASH method, even if change is nonzero.
        val cashReceived = cashPayment?.let { sale.total_cents + sale.change_cents }

        val returns = db.saleReturnQueries.selectBySaleId(saleId).executeAsList()
        val hasReturns = returns.isNotEmpty()
        // Return items are queried only when at least one return row exists.
        val returnItems = if (hasReturns) {
            db.saleReturnItemQueries.selectBySaleId(saleId).executeAsList()
        } else {
            emptyList()
        }

        // With returns, each line keeps only its unreturned quantity and is dropped when nothing
        // remains. Without returns, lines pass through unchanged, even with zero quantity.
        val ticketLines = items.mapNotNull { item ->
            val effectiveQty = if (hasReturns) item.quantity - item.quantity_returned else item.quantity
            if (hasReturns && effectiveQty <= 0) return@mapNotNull null
            // Totals, discounts and base quantities are scaled by the kept fraction, but the unit
            // price is not. For quantity 3 with 1 returned, the ratio is 2/3, so a 900 line total
            // becomes 600. The quantity > 0 check avoids dividing by a non-positive quantity.
            val qtyRatio = if (hasReturns && item.quantity > 0.0) effectiveQty / item.quantity else 1.0
            val effectiveTotal = if (hasReturns) {
                (item.line_total_cents * qtyRatio).roundToLong()
            } else {
                item.line_total_cents
            }
            TicketLineDto(
                productName = item.product_name,
                quantity = effectiveQty,
                unit = item.selected_unit,
                unitPriceCents = item.unit_price_cents,
                lineTotalCents = effectiveTotal,
                sku = if (showSku) item.sku else null,
                lineDiscountCents = if (hasReturns) {
                    (item.line_discount_cents * qtyRatio).roundToLong()
                } else {
                    item.line_discount_cents
                },
                promotionLabel = item.promotion_name?.let { "Desc. $it" },
                baseUnit = item.base_unit,
                quantityInBase = if (hasReturns) {
                    item.quantity_in_base * qtyRatio
                } else {
                    item.quantity_in_base
                },
            )
        }

        // Each returned item becomes its own line. The unit price is derived by dividing the
        // refund by the quantity: 1000 over 3 units prints 333. A zero quantity prints a price of
        // 0.
        val refundLines = returnItems.map { ri ->
            TicketLineDto(
                productName = ri.product_name,
                quantity = ri.quantity,
                unit = ri.unit,
                unitPriceCents = if (ri.quantity > 0.0) {
                    (ri.refund_amount_cents / ri.quantity).roundToLong()
                } else {
                    0L
                },
                lineTotalCents = ri.refund_amount_cents,
                sku = null,
            )
        }

        // The refunded total sums every return. The method label considers only returns with a
        // positive amount, so zero-amount returns do not make it mixed.
        val totalRefundedCents = returns.sumOf { it.refund_amount_cents }
        val methodsUsed = returns.filter { it.refund_amount_cents > 0L }
            .map { it.refund_method }.distinct()
        // No paying returns gives null. One distinct method is shown with its label from
        // RefundMethod.ALL, or as the raw code if it is not listed. More than one method gives
        // MIXTO.
        val refundMethodLabel = when {
            methodsUsed.isEmpty() -> null
            methodsUsed.size == 1 -> {
                RefundMethod.ALL.firstOrNull { it.first == methodsUsed.first() }?.second
                    ?: methodsUsed.first()
            }
            else -> "MIXTO"
        }

        // With returns, totalCents is net of refunds and the gross amount moves to
        // originalTotalCents. Subtotal and discount still show the sale as it was made.
        return TicketDataDto(
            businessName = businessName,
            branchName = branchName,
            address = address,
            folio = sale.folio,
            dateTime = formatTicketDate(sale.created_at),
            isReprint = isReprint,
            lines = ticketLines,
            payments = payments.map {
                // Known method codes are translated to Spanish labels, and any other code is
                // printed as stored.
                TicketPaymentLineDto(
                    method = when (it.method) {
                        CASH -> "Efectivo"
                        CARD_METHOD -> "Tarjeta"
                        TRANSFER_METHOD -> "Transferencia"
                        else -> it.method
                    },
                    amountCents = it.amount_cents,
                )
            },
            subtotalCents = sale.subtotal_cents,
            discountCents = sale.discount_cents,
            totalCents = if (hasReturns) sale.total_cents - totalRefundedCents else sale.total_cents,
            amountReceivedCents = cashReceived,
            changeCents = if (sale.change_cents > 0) sale.change_cents else null,
            footerMessage = footer,
            showSku = showSku,
            isReturnCorrected = hasReturns,
            returnFolios = returns.map { it.folio },
            originalTotalCents = if (hasReturns) sale.total_cents else null,
            refundedTotalCents = if (hasReturns) totalRefundedCents else null,
            refundMethod = refundMethodLabel,
            returnLines = refundLines,
        )
    }

    /**
     * Reuses the sale ticket layout. Each payment total is a line with quantity 1, so its unit
     * price equals its line total. The cash count goes into the payment rows, and the textual
     * summary goes into footerMessage. Only settings are read from the database.
     */
    override fun buildCloseTicket(dto: CashRegisterCloseDto): TicketDataDto {
        val businessName = readSetting("ticket_business_name", "Mi Negocio")
        val branchName = readSetting("ticket_branch_name", "")
        val address = readSetting("ticket_address", "")

        val summaryLines = listOf(
            TicketLineDto(productName = "EFECTIVO", quantity = 1.0, unit = "", unitPriceCents = dto.cashTheoreticalCents, lineTotalCents = dto.cashTheoreticalCents),
            TicketLineDto(productName = "TARJETA", quantity = 1.0, unit = "", unitPriceCents = dto.cardTotalCents, lineTotalCents = dto.cardTotalCents),
            TicketLineDto(productName = "TRANSFERENCIA", quantity = 1.0, unit = "", unitPriceCents = dto.transferTotalCents, lineTotalCents = dto.transferTotalCents),
        )

        // A positive difference means more cash was counted than expected.
        val differenceLabel = when {
            dto.cashDifferenceCents > 0 -> "SOBRANTE"
            dto.cashDifferenceCents < 0 -> "FALTANTE"
            else -> "CUADRADO"
        }

        // Sections are separated by newlines, and fields within a section by two spaces.
        val notesText = buildString {
            append("CORTE DE CAJA")
            append("  Tickets: ${dto.salesCount}")
            append("  Promedio: ${MoneyFormatter.formatCents(dto.averageTicketCents)}")
            append("\nConteo efectivo  Teorico: ${MoneyFormatter.formatCents(dto.cashTheoreticalCents)}")
            append("  Contado: ${MoneyFormatter.formatCents(dto.cashCountedCents)}")
            append("\nDiferencia: ${MoneyFormatter.formatCents(dto.cashDifferenceCents)} ($differenceLabel)")
            // Refund details appear only when refunds exist. The cash refund is then always
            // printed, even at zero, while card and transfer amounts are printed only when
            // positive.
            if (dto.refundsCount > 0) {
                append("\nDevoluciones: ${dto.refundsCount}")
                append("  Efectivo: -${MoneyFormatter.formatCents(dto.refundsCashTotalCents)}")
                if (dto.refundsCardTotalCents > 0L) {
                    append("  Tarjeta: -${MoneyFormatter.formatCents(dto.refundsCardTotalCents)}")
                }
                if (dto.refundsTransferTotalCents > 0L) {
                    append("  Transf: -${MoneyFormatter.formatCents(dto.refundsTransferTotalCents)}")
                }
            }
            // Blank or null notes are omitted.
            if (!dto.notes.isNullOrBlank()) append("\nObs: ${dto.notes}")
        }

        return TicketDataDto(
            businessName = businessName,
            branchName = branchName,
            address = address,
            folio = dto.folio,
            dateTime = formatTicketDate(dto.closedAt),
            isReprint = false,
            lines = summaryLines,
            payments = listOf(
                TicketPaymentLineDto("Teorico", dto.cashTheoreticalCents),
                TicketPaymentLineDto("Contado", dto.cashCountedCents),
                TicketPaymentLineDto("Diferencia", dto.cashDifferenceCents),
            ),
            subtotalCents = dto.grandTotalCents,
            discountCents = 0L,
            totalCents = dto.grandTotalCents,
            changeCents = null,
            footerMessage = notesText,
            showSku = false,
        )
    }

    /**
     * Any stored text other than 58 gives an 80 mm width, and any drawer pin other than 5 gives 2.
     * An unrecognized printer type falls back to USB.
     */
    override fun getPrinterConfig(): PrinterConfigDto {
        return PrinterConfigDto(
            enabled = readSetting("printer_enabled", "false").toBoolean(),
            type = runCatching { PrinterType.valueOf(readSetting("printer_type", "USB")) }.getOrDefault(PrinterType.USB),
            address = readSetting("printer_address", ""),
            paperWidth = if (readSetting("printer_paper_width", "80") == "58") PaperWidth.MM_58 else PaperWidth.MM_80,
            openDrawerOnSale = readSetting("printer_open_drawer", "true").toBoolean(),
            drawerPin = if (readSetting("printer_drawer_pin", "2") == "5") 5 else 2,
        )
    }

    /**
     * Returns the stored total in cents for the sale, or null when the sale does not exist.
     */
    override fun fetchTemplate(saleId: String): Long? {
        return db.saleQueries.selectById(saleId).executeAsOneOrNull()?.total_cents
    }

    /**
     * Reads any setting key directly, with the caller supplying the default.
     */
    override fun loadLogoFile(key: String, defaultValue: String): String {
        return readSetting(key, defaultValue)
    }

    override fun saveLogoFile(key: String, value: String) {
        writeSetting(key, value)
    }

    override fun getLogoConfig(): LogoConfig {
        return LogoConfig(
            enabled = readSetting("ticket_logo_enabled", "false").toBoolean(),
            fileName = readSetting("ticket_logo_file", ""),
            position = runCatching {
                // An unknown stored position falls back to CENTER.
                LogoPosition.valueOf(readSetting("ticket_logo_position", "CENTER"))
            }.getOrDefault(LogoPosition.CENTER),
        )
    }

    /**
     * Writes the same keys that getLogoConfig reads, so a save followed by a load round-trips.
     */
    override fun setCurrentState(logoConfig: LogoConfig) {
        writeSetting("ticket_logo_enabled", logoConfig.enabled.toString())
        writeSetting("ticket_logo_file", logoConfig.fileName)
        writeSetting("ticket_logo_position", logoConfig.position.name)
    }

    override fun currentState(): PostSaleConfig {
        return PostSaleConfig(
            mode = runCatching {
                // An unknown stored mode falls back to AUTO_PRINT.
                PostSaleMode.valueOf(readSetting("postsale.mode", "AUTO_PRINT"))
            }.getOrDefault(PostSaleMode.AUTO_PRINT),
            offerPrint = readSetting("postsale.offer_print", "true").toBoolean(),
            offerDrawer = readSetting("postsale.offer_drawer", "true").toBoolean(),
            offerEmail = readSetting("postsale.offer_email", "true").toBoolean(),
            offerWhatsApp = readSetting("postsale.offer_whatsapp", "true").toBoolean(),
        )
    }

    /**
     * Writes enum names and boolean text in the forms that currentState parses back.
     */
    override fun setCurrentState(postSaleConfig: PostSaleConfig) {
        writeSetting("postsale.mode", postSaleConfig.mode.name)
        writeSetting("postsale.offer_print", postSaleConfig.offerPrint.toString())
        writeSetting("postsale.offer_drawer", postSaleConfig.offerDrawer.toString())
        writeSetting("postsale.offer_email", postSaleConfig.offerEmail.toString())
        writeSetting("postsale.offer_whatsapp", postSaleConfig.offerWhatsApp.toString())
    }

    override fun savePrinterConfig(dto: PrinterConfigDto) {
        writeSetting("printer_enabled", dto.enabled.toString())
        writeSetting("printer_type", dto.type.name)
        writeSetting("printer_address", dto.address)
        // Stores the width as 58 or 80 to match the check in getPrinterConfig. The when covers
        // every PaperWidth value.
        writeSetting("printer_paper_width", when (dto.paperWidth) {
            PaperWidth.MM_58 -> "58"
            PaperWidth.MM_80 -> "80"
        })
        writeSetting("printer_open_drawer", dto.openDrawerOnSale.toString())
        writeSetting("printer_drawer_pin", dto.drawerPin.toString())
    }

    private fun readSetting(key: String, default: String): String {
        // The default applies only when the key has no row. A stored value is returned as it is,
        // even when it is blank.
        return db.appMetadataQueries.selectByKey(key).executeAsOneOrNull() ?: default
    }

    private fun writeSetting(key: String, value: String) {
        db.appMetadataQueries.upsert(key, value)
    }

    /** Traduce la fecha ISO a la zona local con formato dd/MM/yyyy HH:mm. */
    private fun formatTicketDate(isoUtc: String): String {
        return try {
            // Instant.parse needs an ISO-8601 instant that includes an offset or Z. The local time
            // depends on the device time zone: 03:05 UTC in a zone six hours behind prints 21:05
            // on the previous day.
            val instant = Instant.parse(isoUtc)
            val local = instant.toLocalDateTime(TimeZone.currentSystemDefault())
            "${local.dayOfMonth.toString().padStart(2, '0')}/" +
                "${local.monthNumber.toString().padStart(2, '0')}/" +
                "${local.year} " +
                "${local.hour.toString().padStart(2, '0')}:" +
                local.minute.toString().padStart(2, '0')
        } catch (e: Exception) {
            // si el timestamp viene roto se muestra crudo en vez de tronar, pero queda en el log para depurar
            DelegatingLogger.logMessage("Fecha de ticket no parseable, se muestra cruda: ${e.message}")
            // The raw input is returned unchanged so the ticket still prints.
            isoUtc
        }
    }

    private companion object {
        /**
         * These must match the method codes stored in payment rows, because renderTicket compares
         * them by exact string.
         */
        const val CASH = "CASH"
        const val CARD_METHOD = "CARD"
        const val TRANSFER_METHOD = "TRANSFER"
    }
}
