package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.theme.TextStyles.getSubtitleTextStyle
import com.brarolia.pos.shared.api.dto.CashCloseSummaryDto

/**
 * When highlighted, the tile swaps its neutral colours for the info palette that TotalsRow also
 * uses.
 */
@Composable
private fun LabeledAmount(label: String, value: String, modifier: Modifier = Modifier, highlighted: Boolean = false) {
    val bg = if (highlighted) PosPalette.infoBg else PosPalette.ice
    val labelColor = if (highlighted) PosPalette.primary else PosPalette.steel
    val valueColor = if (highlighted) PosPalette.primary else PosPalette.carbon
    // Modifier order matters here: clip comes before background so the fill follows the rounded
    // shape, and padding comes last so it insets the text rather than the fill.
    Column(
        modifier
            .clip(ThemeShapes.shapes.medium)
            .background(bg)
            .padding(horizontal = 14.dp, vertical = 13.dp)
    ) {
        Text(label, fontSize = 12.sp, fontWeight = FontWeight.Medium, color = labelColor)
        Spacer(Modifier.height(6.dp))
        // maxLines = 1 keeps a long formatted amount from wrapping and making the tile taller.
        Text(
            value,
            style = getSubtitleTextStyle().copy(fontSize = 18.sp, fontWeight = FontWeight.SemiBold),
            color = valueColor,
            maxLines = 1
        )
    }
}

@Composable
private fun TotalsRow(totalCents: Long, ticketAverageCents: Long) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ThemeShapes.shapes.medium)
            .background(PosPalette.infoBg)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        Text("Total general", fontSize = 12.sp, fontWeight = FontWeight.Medium, color = PosPalette.primary)
        Spacer(Modifier.height(4.dp))
        Text(
            MoneyFormatter.formatCents(totalCents),
            style = getSubtitleTextStyle().copy(fontSize = 22.sp, fontWeight = FontWeight.SemiBold),
            color = PosPalette.primary
        )
        Spacer(Modifier.height(4.dp))
        // The average arrives already in cents and is only formatted here.
        Text(
            "Ticket promedio ${MoneyFormatter.formatCents(ticketAverageCents)}",
            fontSize = 11.5.sp,
            color = PosPalette.steel
        )
    }
}

@Composable
private fun RefundsLine(dto: CashCloseSummaryDto) {
    // The border uses the same small shape as the clip, so the outline traces the rounded fill.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(ThemeShapes.shapes.small)
            .background(PosPalette.warningBg)
            .border(1.dp, PosPalette.warning.copy(alpha = 0.35f), ThemeShapes.shapes.small)
            .padding(horizontal = 16.dp, vertical = 14.dp)
    ) {
        sectionTitle("Devoluciones del turno · ${dto.refundsCount}", Modifier)
        Spacer(Modifier.height(4.dp))
        // The minus sign comes from this string prefix, not from the value itself, so the cents
        // are formatted as given.
        labeledValue("En efectivo", null, "-${MoneyFormatter.formatCents(dto.refundsCashCents)}", PosPalette.dangerText)
        // Card and transfer refunds show only when strictly positive, so a zero amount hides the
        // row. The cash row above is always shown, even at zero.
        if (dto.refundsCardCents > 0) {
            labeledValue("En tarjeta", null, "-${MoneyFormatter.formatCents(dto.refundsCardCents)}", PosPalette.dangerText)
        }
        if (dto.refundsTransferCents > 0) {
            labeledValue("En transferencia", null, "-${MoneyFormatter.formatCents(dto.refundsTransferCents)}", PosPalette.dangerText)
        }
        headerWithValue("Efectivo teórico", MoneyFormatter.formatCents(dto.cashTheoreticalCents))
    }
}
