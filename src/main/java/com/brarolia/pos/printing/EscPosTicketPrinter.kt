/*
 * Renders a TicketDataDto as ESC/POS output and sends it to a thermal printer through a stream
 * from the injectable streamFactory. testConnection only opens and closes a stream to check that
 * the printer can be reached. printTicket writes, in order, an optional drawer pulse, logo,
 * header, item rows, then one of two totals blocks (return breakdown or subtotal, payments and
 * change), and finally the footer and company lines before feeding and cutting. Both methods run
 * on Dispatchers.IO inside one PrintTimeoutMs timeout. Column layout comes from the configured
 * paper width in characters, with totals and payments split at a fixed 24-column label field.
 */
package com.brarolia.pos.printing

import com.brarolia.pos.postsale.CompanyInfo
import com.brarolia.pos.postsale.LogoImage
import com.brarolia.pos.shared.api.dto.PrinterConfigDto
import com.brarolia.pos.shared.api.dto.TicketDataDto
import com.brarolia.pos.shared.api.ticket.TicketTextLayout
import com.github.anastaciocintra.escpos.EscPos
import com.github.anastaciocintra.escpos.EscPosConst
import com.github.anastaciocintra.escpos.Style
import java.io.OutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

/**
 * Implementación de [Printer] que envía datos ESC/POS a una impresora térmica.
 *
 * Todos los bloqueos de E/S están delimitados por [PrintTimeoutMs].
 *
 * @param streamFactory Factory personalizado para crear el [OutputStream].
 *   Por defecto usa [createStream].
 */
class EscPosTicketPrinter(
    private val streamFactory: (PrinterConfigDto) -> OutputStream = { config ->
        createStream(config)
    },
) : Printer {

    // The timeout wraps the whole block in each method, not each individual write.
    companion object {
        /** Tiempo máximo (ms) de cada operación con la impresora. */
        private const val PrintTimeoutMs: Long = 5000L
    }

    private fun separatorLine(width: Int): String = "-".repeat(width)

    // Groups thousands by reversing the whole-unit digits, chunking by three, joining with commas
    // and reversing back. For example, 123456789 gives 1234567 and "89", then "7654321" becomes
    // "765,432,1" and reverses to "$1,234,567.89".
    private fun formatCents(cents: Long): String {
        val dollars = cents / 100
        val rem = (cents % 100).toString().padStart(2, '0')
        val intPart = dollars.toString().reversed().chunked(3).joinToString(",").reversed()
        return "$${intPart}.$rem"
    }

    // Whole values print without decimals (3.0 gives "3"); others use two decimals (1.5 gives
    // "1.50"), with String.format using the default locale's decimal separator.
    private fun formatQuantity(quantity: Double): String =
        if (quantity == quantity.toLong().toDouble()) quantity.toLong().toString()
        else String.format("%.2f", quantity)

    // Success only means the factory returned a stream and closing it did not throw; no bytes are
    // sent.
    override suspend fun testConnection(config: PrinterConfigDto): Boolean = withContext(Dispatchers.IO) {
        try {
            withTimeout(PrintTimeoutMs) {
                val stream = streamFactory(config)
                stream.close()
                true
            }
        } catch (e: Exception) {
            // Any failure, including the TimeoutCancellationException from withTimeout, is logged
            // to stdout and reported as false rather than rethrown.
            println("Impresora no disponible: ${e.message}")
            false
        }
    }

    override suspend fun printTicket(ticket: TicketDataDto, config: PrinterConfigDto, logo: LogoImage?, openDrawer: Boolean) {
        withContext(Dispatchers.IO) {
            try {
                withTimeout(PrintTimeoutMs) {
                    // use closes the stream even when a write or the timeout throws partway
                    // through the ticket.
                    streamFactory(config).use { stream ->
                    if (openDrawer) {
                        // The pulse is written raw before EscPos wraps the stream, so it precedes
                        // all ticket content.
                        stream.write(EscPosCommands.cashDrawerPulse(pin = config.drawerPin))
                    }
                    val escpos = EscPos(stream)
                    // Every separator, padding and wrap width below is derived from this character
                    // count.
                    val w = config.paperWidth.chars
                    val center = Style().setJustification(EscPosConst.Justification.Center)
                    val style = Style()
                    val bold = Style().setBold(true)
                    val centerBold = Style().setJustification(EscPosConst.Justification.Center).setBold(true)

                    // 0. Logo (si está disponible)
                    if (logo != null) {
                        // The logo is sized in dots, not characters, so it uses the other paper
                        // width measure.
                        LogoPrinter.printLogo(escpos, logo, printerWidth = config.paperWidth.dots)
                    }

                    // 1. Header: datos del negocio
                    escpos.writeLF(centerBold, ticket.businessName)
                    // Blank branch and address values are skipped entirely instead of printing
                    // empty centered lines.
                    if (ticket.branchName.isNotBlank()) {
                        escpos.writeLF(center, ticket.branchName)
                    }
                    if (ticket.address.isNotBlank()) {
                        escpos.writeLF(center, ticket.address)
                    }

                    if (ticket.isReprint) {
                        escpos.writeLF(centerBold, "*** REIMPRESION ***")
                    }

                    // Banner de ticket con referencias a devoluciones
                    if (ticket.isReturnCorrected) {
                        escpos.writeLF(centerBold, "*** TICKET CON DEVOLUCION ***")
                        if (ticket.returnFolios.isNotEmpty()) {
                            escpos.writeLF(center, "Devolucion: ${ticket.returnFolios.joinToString(", ")}")
                        }
                    }

                    escpos.writeLF(style, separatorLine(w))
                    escpos.writeLF(style, "Folio: ${ticket.folio}")
                    escpos.writeLF(style, "Fecha: ${ticket.dateTime}")
                    escpos.writeLF(style, separatorLine(w))

                    // 2. Cabecera de productos
                    escpos.writeLF(style, TicketTextLayout.productsHeader(w))
                    escpos.writeLF(style, separatorLine(w))

                    // 3. Ítems: nombre + monto
                    ticket.lines.forEach { line ->
                        for (row in TicketTextLayout.nameWithAmount(line.productName, formatCents(line.lineTotalCents), w)) {
                            escpos.writeLF(style, row)
                        }
                        // Quantity and unit price appear only when the item has a unit; the base
                        // quantity is passed as null when quantityInBase is missing.
                        if (line.unit.isNotBlank()) {
                            val qty = formatQuantity(line.quantity)
                            val qtyBase = line.quantityInBase?.let { formatQuantity(it) }
                            escpos.writeLF(style, TicketTextLayout.quantityLine(qty, line.unit, qtyBase, line.baseUnit))
                            escpos.writeLF(style, "  ${formatCents(line.unitPriceCents)} c/u")
                        }
                        if (ticket.showSku && line.sku != null) {
                            escpos.writeLF(style, "  SKU: ${line.sku}")
                        }
                    }
                    escpos.writeLF(style, separatorLine(w))

                    // --- Línea de devolución si aplica ---
                    if (ticket.isReturnCorrected) {
                        // Líneas devueltas con detalle por producto
                        if (ticket.returnLines.isNotEmpty()) {
                            // The section title is padded with dashes to the full width, so it
                            // reads like a labelled separator.
                            escpos.writeLF(style, "--- Devuelto ".padEnd(w, '-'))
                            ticket.returnLines.forEach { line ->
                                for (row in TicketTextLayout.nameWithAmount(line.productName, "-${formatCents(line.lineTotalCents)}", w)) {
                                    escpos.writeLF(style, row)
                                }
                                if (line.unit.isNotBlank()) {
                                    escpos.writeLF(
                                        style,
                                        TicketTextLayout.quantityLine(formatQuantity(line.quantity), line.unit, null, null),
                                    )
                                }
                            }
                            escpos.writeLF(style, separatorLine(w))
                        }
                        // Totales con devolución
                        val originalTotal = ticket.originalTotalCents ?: ticket.totalCents
                        val refundedTotal = ticket.refundedTotalCents ?: 0L
                        // Labels are right-aligned in 24 columns and amounts right-aligned in the
                        // remaining w - 24; with w = 48, both fields are 24 wide. padStart never
                        // truncates, so longer text overflows the line.
                        escpos.writeLF(style, "${"TOTAL ORIGINAL:".padStart(24)}${formatCents(originalTotal).padStart(w - 24)}")
                        escpos.writeLF(style, "${"DEVUELTO:".padStart(24)}${"-${formatCents(refundedTotal)}".padStart(w - 24)}")
                        escpos.writeLF(bold, "${"TOTAL NETO:".padStart(24)}${formatCents(ticket.totalCents).padStart(w - 24)}")
                        // The refund method line appears only when a method is present and
                        // something was actually refunded.
                        if (ticket.refundMethod != null && refundedTotal > 0) {
                            escpos.writeLF(style, "${"Reembolso ${ticket.refundMethod}:".padStart(24)}${formatCents(refundedTotal).padStart(w - 24)}")
                        }
                    } else {
                        // 4. Totales normales
                        escpos.writeLF(style, "${"Subtotal:".padStart(24)}${formatCents(ticket.subtotalCents).padStart(w - 24)}")
                        // The discount row is omitted when the discount is zero or negative.
                        if (ticket.discountCents > 0) {
                            escpos.writeLF(style, "${"Descuento:".padStart(24)}${formatCents(ticket.discountCents).padStart(w - 24)}")
                        }
                        escpos.writeLF(bold, "${"TOTAL:".padStart(24)}${formatCents(ticket.totalCents).padStart(w - 24)}")
                        escpos.writeLF(style, separatorLine(w))

                        // 5. Pagos y cambio
                        ticket.payments.forEach { payment ->
                            escpos.writeLF(style, "${"${payment.method}:".padEnd(24)}${formatCents(payment.amountCents).padStart(w - 24)}")
                        }

                        val received = ticket.amountReceivedCents
                        val change = ticket.changeCents
                        // Received and change print only when both are present, so a partial pair
                        // shows neither.
                        if (received != null && change != null) {
                            escpos.writeLF(style, separatorLine(w))
                            escpos.writeLF(style, "${"Recibido:".padEnd(24)}${formatCents(received).padStart(w - 24)}")
                            escpos.writeLF(bold, "${"Cambio:".padEnd(24)}${formatCents(change).padStart(w - 24)}")
                        }
                    }
                    escpos.writeLF(style, separatorLine(w))

                    // 6. Mensaje Footer (del negocio)
                    escpos.feed(1)
                    // The footer is written unconditionally, so an empty message still produces a
                    // blank centered line.
                    escpos.writeLF(center, ticket.footerMessage)

                    // 7. Datos fijos de la empresa (tipo-letra B)
                    escpos.feed(1)
                    // Company lines use the smaller Font B, centered, and are the same on every
                    // ticket.
                    val footerStyle = Style()
                        .setJustification(EscPosConst.Justification.Center)
                        .setFontName(Style.FontName.Font_B)
                    for (line in CompanyInfo.lines) {
                        escpos.writeLF(footerStyle, line)
                    }

                    escpos.feed(1)
                    escpos.writeLF(style, separatorLine(w))
                    // Advances the paper three lines before the partial cut is issued.
                    escpos.feed(3)
                    escpos.cut(EscPos.CutMode.PART)
                    escpos.close()
                    stream.close()
                    }
                }
            } catch (e: Exception) {
                // Every failure, including the timeout, reaches callers as a PrinterScanException
                // that carries the original cause.
                throw PrinterScanException("Error al imprimir ticket: ${e.message}", e)
            }
        }
    }
}
