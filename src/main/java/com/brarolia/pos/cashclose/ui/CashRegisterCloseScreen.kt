/*
 * Shows the details of one cash register close held in a CashRegisterCloseDto, using Jetpack
 * Compose. It offers two layouts. CashCloseDetail is a full screen with a back button, a scrolling
 * body and a bottom ActionBar. CashCloseDetailPane puts the print and email buttons in its header
 * and has no back action. Both pass the same dto to the private CashCloseBody, which stacks
 * bordered cards built by CashCloseSection. CashCloseEmptyState is the placeholder that asks the
 * user to pick a close from the list. No state is kept here: every action goes back to the caller
 * through the lambdas it passed in.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.outlined.Email
import androidx.compose.material.icons.outlined.Print
import androidx.compose.material.icons.outlined.Receipt
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ActionBar
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto

/**
 * Full-screen variant where the back arrow calls onClose. The email button exists only when
 * onEmail is non-null. When showEmail is false, that button stays visible but is disabled.
 */
@Composable
fun CashCloseDetail(
    dto: CashRegisterCloseDto,
    onClose: () -> Unit,
    onPrint: () -> Unit,
    modifier: Modifier = Modifier,
    onEmail: (() -> Unit)? = null,
    showEmail: Boolean = true,
) {
    // The header and the divider keep their natural height, and the body below takes all remaining
    // height through its weight.
    Column(modifier = modifier.fillMaxSize().background(PosPalette.Background)) {
        Row(
            modifier = Modifier.fillMaxWidth().height(56.dp).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
            }
            // Weight lets the title and folio column take the width left beside the back arrow.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Detalle de corte",
                    color = PosPalette.Carbon,
                    style = PosTypography.title.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(text = dto.folio, color = PosPalette.Muted, style = PosTypography.caption)
            }
        }
        HorizontalDivider(color = PosPalette.Border)
        // The weight is applied before verticalScroll, so the body is limited to the height left
        // after the header, divider and action bar, and it scrolls inside that space. Because the
        // padding comes after the scroll, it sits inside the scrolled content and moves with it.
        CashCloseBody(
            dto = dto,
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp),
        )
        // Modifier.weight only exists inside a Row or Column scope, so ActionBar's content lambda
        // runs in one of those scopes.
        ActionBar { fillButtons ->
            // Buttons share the available width when the bar asks for it
            val buttonModifier = if (fillButtons) Modifier.weight(1f) else Modifier
            PosButton(
                text = "Imprimir",
                onClick = onPrint,
                modifier = buttonModifier,
                style = ButtonStyle.Secondary,
                leadingIcon = { Icon(Icons.Outlined.Print, contentDescription = null) },
            )
            // With no handler, the button is left out completely rather than shown disabled.
            if (onEmail != null) {
                PosButton(
                    text = "Correo",
                    onClick = onEmail,
                    modifier = buttonModifier,
                    style = ButtonStyle.Secondary,
                    enabled = showEmail,
                    leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
                )
            }
        }
    }
}

/**
 * Pane variant with no close callback. Its print and email buttons sit inline in the header, and
 * the body uses 20dp padding instead of 16dp.
 */
@Composable
fun CashCloseDetailPane(
    dto: CashRegisterCloseDto,
    onPrint: () -> Unit,
    modifier: Modifier = Modifier,
    onEmail: (() -> Unit)? = null,
    showEmail: Boolean = true,
) {
    Column(modifier = modifier.fillMaxSize().background(PosPalette.Background)) {
        // heightIn sets only a minimum height, so the header can grow taller than 60dp when its
        // content needs more room.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 60.dp)
                .padding(horizontal = 20.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = "Corte de caja",
                    color = PosPalette.Carbon,
                    style = PosTypography.title.copy(fontWeight = FontWeight.SemiBold),
                )
                Text(text = dto.folio, color = PosPalette.Muted, style = PosTypography.caption)
            }
            PosButton(
                text = "Imprimir",
                onClick = onPrint,
                style = ButtonStyle.Secondary,
                leadingIcon = { Icon(Icons.Outlined.Print, contentDescription = null) },
            )
            if (onEmail != null) {
                // The gap is added only together with the second button, so no stray space trails
                // the print button when email is absent.
                Spacer(modifier = Modifier.size(10.dp))
                PosButton(
                    text = "Correo",
                    onClick = onEmail,
                    style = ButtonStyle.Secondary,
                    enabled = showEmail,
                    leadingIcon = { Icon(Icons.Outlined.Email, contentDescription = null) },
                )
            }
        }
        HorizontalDivider(color = PosPalette.Border)
        CashCloseBody(
            dto = dto,
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(20.dp),
        )
    }
}

/**
 * Builds the cards in a fixed order: identification, payment breakdown, cash count, and then
 * optional notes. spacedBy puts 12dp between the cards.
 */
@Composable
private fun CashCloseBody(
    dto: CashRegisterCloseDto,
    modifier: Modifier = Modifier,
) {
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(12.dp)) {
        CashCloseSection {
            labeledValue("Sucursal", value = dto.branchId)
            labeledValue("Caja", value = dto.registerId)
            // The cashier row is skipped entirely when userName is null.
            dto.userName?.let { labeledValue("Cajero", value = it) }
            labeledValue("Apertura", value = formatDateTime(dto.openedAt))
            labeledValue("Cierre", value = formatDateTime(dto.closedAt))
        }
        CashCloseSection {
            sectionTitle("Desglose por método de pago")
            Spacer(modifier = Modifier.height(6.dp))
            // The cash line in the payment breakdown shows the theoretical cash amount, not the
            // counted one. All money fields are integer cents passed through
            // MoneyFormatter.formatCents.
            labeledValue(
                "Efectivo",
                value = MoneyFormatter.formatCents(dto.cashTheoreticalCents),
            )
            labeledValue(
                "Tarjeta",
                value = MoneyFormatter.formatCents(dto.cardTotalCents),
            )
            labeledValue(
                "Transferencia",
                value = MoneyFormatter.formatCents(dto.transferTotalCents),
            )
            // The total is read as given from grandTotalCents and is not added up here from the
            // three lines above.
            headerWithValue("Total", MoneyFormatter.formatCents(dto.grandTotalCents))
            Spacer(modifier = Modifier.height(8.dp))
            labeledValue("Tickets vendidos", value = dto.salesCount.toString())
            // The average ticket also comes straight from the dto, so this code does no division
            // and cannot divide by zero when salesCount is 0.
            labeledValue("Ticket promedio", value = MoneyFormatter.formatCents(dto.averageTicketCents))
        }
        CashCloseSection {
            sectionTitle("Conteo de efectivo")
            Spacer(modifier = Modifier.height(6.dp))
            labeledValue("Teórico", value = MoneyFormatter.formatCents(dto.cashTheoreticalCents))
            labeledValue("Contado", value = MoneyFormatter.formatCents(dto.cashCountedCents))
            // balanceStatus returns a pair that is split into the chip's label and its tone. The
            // chip, not a money figure, is what appears in the difference row.
            val (text, tone) = balanceStatus(dto.cashDifferenceCents)
            labeledValue("Diferencia") {
                StatusChip(text = text, tone = tone)
            }
        }
        // The notes card appears only when notes hold at least one non-whitespace character. The
        // !! below depends on this check having passed.
        if (!dto.notes.isNullOrBlank()) {
            CashCloseSection {
                sectionTitle("Observaciones")
                Spacer(modifier = Modifier.height(6.dp))
                Text(text = dto.notes!!, color = PosPalette.Carbon, style = PosTypography.body)
            }
        }
    }
}

/**
 * Wraps its content in a full-width card. The clip comes before the border and background, so both
 * follow the rounded medium shape. The padding is applied last, so it insets the content inside
 * the border.
 */
@Composable
private fun CashCloseSection(
    content: @Composable () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PosShapes.medium)
            .border(1.dp, PosPalette.Border, PosShapes.medium)
            .background(PosPalette.Background)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        content()
    }
}

/**
 * Placeholder that fills its space and centres a receipt icon tile, a title and a hint telling the
 * user to choose a close from the list.
 */
@Composable
fun CashCloseEmptyState(
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier.fillMaxSize().background(PosPalette.Background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            modifier = Modifier,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 76dp rounded tile holds a 34dp muted icon, which leaves an even margin around the
            // glyph.
            Box(
                modifier = Modifier
                    .size(76.dp)
                    .clip(PosShapes.medium)
                    .background(PosPalette.SurfaceVariant),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    Icons.Outlined.Receipt,
                    contentDescription = null,
                    modifier = Modifier.size(34.dp),
                    tint = PosPalette.Muted,
                )
            }
            Spacer(modifier = Modifier.height(12.dp))
            Text(text = "Selecciona un corte", color = PosPalette.Carbon, style = PosTypography.title)
            Text(
                text = "Elige un corte de la lista para ver el detalle.",
                color = PosPalette.Muted,
                style = PosTypography.body,
            )
        }
    }
}
