/*
 * Shows an on-screen preview of a sale ticket, laid out as fixed-width monospaced text. On windows
 * that are not expanded it fills the screen; otherwise it opens a dialog card. Both layouts wrap
 * the same receipt body, which prints the header, product rows, totals, footer and company lines.
 * Rows are aligned with padStart and padEnd against a 42-column width, so the alignment depends on
 * the monospace font the text helpers use. The send buttons appear only when sending is allowed
 * and are disabled without internet.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.LimitInfoCard as UserLimitDialog
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.postsale.CompanyInfo
import com.brarolia.pos.postsale.LogoImage
import com.brarolia.pos.shared.api.dto.LogoPosition
import com.brarolia.pos.shared.api.dto.TicketDataDto
import com.brarolia.pos.shared.api.dto.paymentMethodLabel
import com.brarolia.pos.shared.api.ticket.TicketTextLayout

/**
 * Preview de ticket con formato térmico (~42 chars monoespaciados).
 */
@Composable
fun renderTicketPreview(
    dto: TicketDataDto,
    onEmail: () -> Unit,
    onWhatsApp: () -> Unit,
    onClose: () -> Unit,
    logo: LogoImage? = null,
    canSend: Boolean = false,
    hasInternet: Boolean = true,
    onUpgrade: (() -> Unit)? = null,
) {
    // The window size class picks the layout. The full-screen section gets the same arguments, so
    // both layouts behave alike apart from their arrangement.
    val isNotExpanded = LocalWindowSizeClass.current.isNotExpanded
    if (isNotExpanded) {
        renderTicketSection(dto, onEmail, onWhatsApp, onClose, logo, canSend, hasInternet, onUpgrade)
    } else {
        // Turning off usePlatformDefaultWidth lets the card take 60% of the window width instead
        // of the platform dialog width. Dismissing the dialog routes to the same onClose as the
        // close buttons.
        Dialog(
            onDismissRequest = onClose,
            properties = DialogProperties(usePlatformDefaultWidth = false),
        ) {
            Card(
                modifier = Modifier.fillMaxWidth(0.6f).fillMaxHeight(0.9f),
                elevation = CardDefaults.cardElevation(defaultElevation = 16.dp),
            ) {
                Column(Modifier.fillMaxSize()) {
                    Row(
                        Modifier.fillMaxWidth().padding(16.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Vista previa del ticket",
                            fontWeight = FontWeight.SemiBold,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        IconButton(onClick = onClose) {
                            Icon(Icons.Default.Close, contentDescription = "Cerrar")
                        }
                    }
                    HorizontalDivider()
                    // weight(1f) gives the receipt all the height between the header and the
                    // action bar, so the buttons stay visible however long the ticket is.
                    Column(
                        Modifier.weight(1f).fillMaxWidth().padding(24.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        // The scroll modifier comes after background and padding, so only the
                        // receipt text scrolls inside a fixed, padded 400dp-wide panel.
                        Column(
                            Modifier
                                .widthIn(max = 400.dp)
                                .background(MaterialTheme.colorScheme.surfaceContainerLowest, MaterialTheme.shapes.medium)
                                .padding(20.dp)
                                .verticalScroll(rememberScrollState()),
                        ) {
                            renderTicketReceipt(dto, logo)
                        }
                    }
                    HorizontalDivider()
                    Column(Modifier.fillMaxWidth().padding(16.dp)) {
                        // The upgrade card depends only on whether a callback was passed, not on
                        // canSend. It can therefore appear together with the send buttons.
                        if (onUpgrade != null) {
                            UserLimitDialog(
                                icon = "📨",
                                title = "¡Con Plan Solo envías tu ticket por email y WhatsApp!",
                                message = "",
                                ctaText = "Ver Plan Solo por \$249 al mes",
                                onAction = onUpgrade,
                            )
                            Spacer(Modifier.height(12.dp))
                        }
                        // spacedBy with Alignment.End packs the buttons against the right edge
                        // with 8dp gaps.
                        Row(
                            Modifier.fillMaxWidth(),
                            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
                        ) {
                            // canSend decides whether the send buttons exist at all. hasInternet
                            // only enables or disables them.
                            if (canSend) {
                                PosButton("Enviar por email", onEmail, style = ButtonStyle.Secondary, enabled = hasInternet)
                                PosButton("Enviar por WhatsApp", onWhatsApp, style = ButtonStyle.Secondary, enabled = hasInternet)
                            }
                            PosButton("Cerrar", onClose, style = ButtonStyle.Primary)
                        }
                        // The hint is shown exactly when the send buttons are present but
                        // disabled.
                        if (canSend && !hasInternet) {
                            Text(
                                "Se requiere internet para enviar el ticket",
                                Modifier.fillMaxWidth(),
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                                textAlign = TextAlign.End,
                                style = MaterialTheme.typography.bodySmall,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Full-screen variant for non-expanded windows. It uses a back arrow instead of a close icon and
 * stacks full-width buttons vertically. It takes the same callbacks and flags as the dialog
 * layout.
 */
@Composable
private fun renderTicketSection(
    dto: TicketDataDto,
    onEmail: () -> Unit,
    onWhatsApp: () -> Unit,
    onClose: () -> Unit,
    logo: LogoImage?,
    canSend: Boolean,
    hasInternet: Boolean,
    onUpgrade: (() -> Unit)?,
) {
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.surface) {
        Column(Modifier.fillMaxSize()) {
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                IconButton(onClick = onClose) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Cerrar")
                }
                Text(
                    "Vista del ticket",
                    Modifier.weight(1f),
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.titleLarge,
                )
            }
            HorizontalDivider()
            // Here the scroll is applied before padding, so the whole padded area scrolls, unlike
            // the dialog, where only the inner panel scrolls.
            Column(
                Modifier.weight(1f).fillMaxWidth().verticalScroll(rememberScrollState()).padding(16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Column(
                    Modifier
                        .widthIn(max = 400.dp)
                        .background(MaterialTheme.colorScheme.surfaceContainerLowest, MaterialTheme.shapes.medium)
                        .padding(20.dp),
                ) {
                    renderTicketReceipt(dto, logo)
                }
            }
            HorizontalDivider()
            Column(
                Modifier.fillMaxWidth().padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                if (onUpgrade != null) {
                    UserLimitDialog(
                        icon = "📨",
                        title = "¡Con Plan Solo envías tu ticket por email y WhatsApp!",
                        message = "",
                        ctaText = "Ver Plan Solo por \$249 al mes",
                        onAction = onUpgrade,
                    )
                }
                // The send buttons get the same callbacks and hasInternet flag as in the dialog
                // layout, but each fills the width.
                if (canSend) {
                    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        PosButton("Enviar por email", onEmail, Modifier.fillMaxWidth(), ButtonStyle.Secondary, hasInternet)
                        PosButton("Enviar por WhatsApp", onWhatsApp, Modifier.fillMaxWidth(), ButtonStyle.Secondary, hasInternet)
                    }
                    if (!hasInternet) {
                        Text(
                            "Se requiere internet para enviar el ticket",
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                PosButton("Cerrar", onClose, Modifier.fillMaxWidth(), ButtonStyle.Primary)
            }
        }
    }
}

/**
 * Emits the receipt rows top to bottom as siblings, so it must be called inside a Column. Optional
 * header rows are skipped when their text is blank.
 */
@Composable
private fun renderTicketReceipt(dto: TicketDataDto, logo: LogoImage?) {
    if (logo != null) { renderBusinessLogo(logo) }
    renderTextLine(dto.businessName, TextAlign.Center, bold = true)
    if (dto.branchName.isNotBlank()) { renderTextLine(dto.branchName, TextAlign.Center) }
    if (dto.address.isNotBlank()) { renderTextLine(dto.address, TextAlign.Center) }
    if (dto.isReprint) { renderTextLine("*** REIMPRESIÓN ***", TextAlign.Center, bold = true) }
    // Return-corrected tickets add a banner and list the folios joined with ", ". For example,
    // folios A1 and A2 produce "Devolución: A1, A2".
    if (dto.isReturnCorrected) {
        renderTextLine("*** TICKET CON DEVOLUCIÓN ***", TextAlign.Center, bold = true)
        if (dto.returnFolios.isNotEmpty()) {
            renderTextLine(
                "Devolución: ${dto.returnFolios.joinToString(", ")}",
                TextAlign.Center,
            )
        }
    }
    renderDashedDivider()
    renderTextLine("Folio: ${dto.folio}")
    renderTextLine("Fecha: ${dto.dateTime}")
    renderDashedDivider()
    // The column header comes from TicketTextLayout at the same 42-column width as the rows.
    renderTextLine(TicketTextLayout.productsHeader(CHAR_WIDTH))
    renderDashedDivider()
    // nameWithAmount returns a collection of rows, and each row is printed as its own line.
    dto.lines.forEach { line ->
        TicketTextLayout.nameWithAmount(line.productName, MoneyFormatter.formatCents(line.lineTotalCents), CHAR_WIDTH).forEach { row ->
            renderTextLine(row)
        }
        // Quantity and unit-price detail appear only when the line has a unit. A null base
        // quantity is passed on as null.
        if (line.unit.isNotBlank()) {
            val qty = MoneyFormatter.formatCompact(line.quantity)
            val base = line.quantityInBase?.let { MoneyFormatter.formatCompact(it) }
            renderTextLine(TicketTextLayout.quantityLine(qty, line.unit, base, line.baseUnit))
            renderTextLine("  ${MoneyFormatter.formatCents(line.unitPriceCents)} c/u", muted = true)
        }
        // The discount row is 42 columns wide. The label is cut or padded to 24 characters and the
        // amount is right-aligned in 18. For example, the 11-character "  Descuento" gains 13
        // spaces, and a 7-character amount gets 11 leading spaces.
        if (line.lineDiscountCents > 0) {
            val label = "  ${line.promotionLabel ?: "Descuento"}"
            renderTextLine(
                label.take(MID_CHAR_LIMIT).padEnd(MID_CHAR_LIMIT) +
                    "-${MoneyFormatter.formatCents(line.lineDiscountCents)}".padStart(PRICE_CHAR_WIDTH),
                muted = true,
            )
        }
        // SKU rows require both the ticket-level flag and a non-null SKU on the line.
        if (dto.showSku && line.sku != null) {
            renderTextLine("  SKU: ${line.sku}", muted = true)
        }
    }
    renderDashedDivider()
    // Returned tickets show the original, refunded and net totals instead of the subtotal and
    // payment breakdown.
    if (dto.isReturnCorrected) {
        if (dto.returnLines.isNotEmpty()) {
            // The 13-character "--- Devuelto " is padded with dashes to the full 42 columns.
            renderTextLine("--- Devuelto ".padEnd(CHAR_WIDTH, '-'))
            dto.returnLines.forEach { line ->
                val amount = "-${MoneyFormatter.formatCents(line.lineTotalCents)}"
                TicketTextLayout.nameWithAmount(line.productName, amount, CHAR_WIDTH).forEach { row ->
                    renderTextLine(row)
                }
                if (line.unit.isNotBlank()) {
                    renderTextLine(
                        TicketTextLayout.quantityLine(MoneyFormatter.formatCompact(line.quantity), line.unit, null, null),
                    )
                }
            }
            renderDashedDivider()
        }
        // If the original total is missing, the current total is used. A missing refund counts as
        // 0, so DEVUELTO then shows a minus sign before the formatted zero.
        val origTotal = dto.originalTotalCents ?: dto.totalCents
        val refund = dto.refundedTotalCents ?: 0L
        // Labels are right-aligned in 24 columns and amounts in 18, matching MID_CHAR_LIMIT plus
        // PRICE_CHAR_WIDTH for 42 in total.
        renderTextLine("TOTAL ORIGINAL:".padStart(24) + MoneyFormatter.formatCents(origTotal).padStart(18))
        renderTextLine("DEVUELTO:".padStart(24) + "-${MoneyFormatter.formatCents(refund)}".padStart(18))
        renderTextLine("TOTAL NETO:".padStart(24) + MoneyFormatter.formatCents(dto.totalCents).padStart(18), bold = true)
        val refundMethod = dto.refundMethod
        // The refund-method row needs both a method and a positive refund amount.
        if (refundMethod != null && refund > 0) {
            renderTextLine("Reembolso ${refundMethod}:".padStart(24) + MoneyFormatter.formatCents(refund).padStart(18))
        }
    } else {
        renderTextLine("Subtotal:".padStart(24) + MoneyFormatter.formatCents(dto.subtotalCents).padStart(18))
        if (dto.discountCents > 0) {
            // The order discount is printed only when positive, and without the minus sign used on
            // per-line discounts.
            renderTextLine("Descuento:".padStart(24) + MoneyFormatter.formatCents(dto.discountCents).padStart(18))
        }
        renderTextLine("TOTAL:".padStart(24) + MoneyFormatter.formatCents(dto.totalCents).padStart(18), bold = true)
        renderDashedDivider()
        // Payment labels are left-aligned with padEnd, while the totals above right-align their
        // labels with padStart.
        dto.payments.forEach { pay ->
            val label = "${paymentMethodLabel(pay.method)}:"
            val amt = MoneyFormatter.formatCents(pay.amountCents)
            renderTextLine(label.padEnd(24) + amt.padStart(18))
        }
        val received = dto.amountReceivedCents
        val change = dto.changeCents
        // Received and change are printed only as a pair. If either is null, both rows and their
        // divider are skipped.
        if (received != null && change != null) {
            renderDashedDivider()
            renderTextLine("Recibido:".padEnd(24) + MoneyFormatter.formatCents(received).padStart(18))
            renderTextLine("Cambio:".padEnd(24) + MoneyFormatter.formatCents(change).padStart(18), bold = true)
        }
    }
    renderDashedDivider()
    Spacer(Modifier.height(8.dp))
    renderTextLine(dto.footerMessage, TextAlign.Center)
    Spacer(Modifier.height(6.dp))
    // Company lines use the small, muted style, so they render at 10sp under the footer message.
    CompanyInfo.lines.forEach { line -> renderTextLine(line, TextAlign.Center, muted = true, small = true) }
    Spacer(Modifier.height(8.dp))
    renderDashedDivider()
}

@Composable
private fun renderBusinessLogo(logo: LogoImage) {
    // Decoding is remembered per logo byte array. ByteArray equality is by reference, so a new
    // array with the same bytes decodes again. If decoding yields null, nothing is drawn, not even
    // the spacer.
    val bitmap = remember(logo.logoBytes) { logo.logoBytes.decodeTicketImage() }
    if (bitmap != null) {
        // The logo position maps onto the Column's horizontal alignment. The Column fills the
        // width, so Start, center and End place the image across the receipt.
        val alignment = when (logo.position) {
            LogoPosition.LEFT -> Alignment.Start
            LogoPosition.CENTER -> Alignment.CenterHorizontally
            LogoPosition.RIGHT -> Alignment.End
        }
        Column(Modifier.fillMaxWidth(), horizontalAlignment = alignment) {
            // heightIn caps tall logos at 72dp while the image keeps its own width.
            Image(
                bitmap = bitmap,
                contentDescription = "Logo del negocio",
                modifier = Modifier.heightIn(max = 72.dp),
            )
        }
        Spacer(Modifier.height(6.dp))
    }
}

/**
 * Every receipt row goes through here. fillMaxWidth is what lets the align argument take effect.
 * The small flag lowers both font size and line height, from 12/16sp to 10/13sp.
 */
@Composable
private fun renderTextLine(
    text: String,
    align: TextAlign = TextAlign.Start,
    bold: Boolean = false,
    muted: Boolean = false,
    small: Boolean = false,
) {
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        color = if (muted) MaterialTheme.colorScheme.onSurfaceVariant else MaterialTheme.colorScheme.onSurface,
        fontSize = if (small) 10.sp else 12.sp,
        fontWeight = if (bold) FontWeight.Bold else FontWeight.Normal,
        fontFamily = FontFamily.Monospace,
        textAlign = align,
        lineHeight = if (small) 13.sp else 16.sp,
    )
}

@Composable
private fun renderDashedDivider() {
    // The divider uses the same 12sp monospace size as normal rows, so its 42 dashes span the same
    // width as a full text row.
    Text(
        "-".repeat(CHAR_WIDTH),
        modifier = Modifier.fillMaxWidth(),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
        fontFamily = FontFamily.Monospace,
        lineHeight = 16.sp,
    )
}

/**
 * Column count of the simulated thermal ticket. It sets the divider length and the width passed to
 * TicketTextLayout.
 */
private const val CHAR_WIDTH = 42
private const val PRICE_CHAR_WIDTH = 18
/**
 * Works out to 24, the label width used for the discount rows. The totals rows repeat 24 and 18 as
 * literals.
 */
private const val MID_CHAR_LIMIT = CHAR_WIDTH - PRICE_CHAR_WIDTH
