/*
 * Renders one purchase line while goods are being received, with the product name and expected,
 * received and pending quantities on the left and a receiving control on the right. The caller
 * owns both the pending amount and the typed quantity text. The card parses that text for display
 * and reports every edit back as a string through onQuantityChange, so the field only changes when
 * the caller feeds the new text back in.
 */
package com.brarolia.pos.pricing.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.theme.TextStyles.getCaptionTextStyle
import com.brarolia.pos.core.theme.TextStyles.getLabelTextStyle
import com.brarolia.pos.core.ui.components.AmountField
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.purchases.ui.resolveProductName
import com.brarolia.pos.shared.api.dto.PurchaseItemDto

@Composable
fun ReceivingItemCard(
    dto: PurchaseItemDto,
    pending: Double,
    input: String?,
    onQuantityChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    val shape = ThemeShapes.shapes.medium
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(shape)
            .border(1.dp, PosPalette.Border, shape)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weight lets the text column take all leftover width, so the right-hand column is
        // only as wide as its content.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = dto.resolveProductName(),
                style = getCaptionTextStyle(),
                color = PosPalette.Carbon,
                fontWeight = FontWeight.SemiBold,
            )
            Text(
                text = "Esperado ${MoneyFormatter.formatCompact(dto.expectedQuantity)} ${dto.unit} · " +
                    "Recibido ${MoneyFormatter.formatCompact(dto.receivedQuantity)} · " +
                    "Pendiente ${MoneyFormatter.formatCompact(pending)}",
                style = getLabelTextStyle(),
                color = PosPalette.Steel,
            )
        }
        Column(
            verticalArrangement = Arrangement.spacedBy(5.dp),
            horizontalAlignment = Alignment.End,
        ) {
            // Zero or negative pending (over-received) counts as complete, so the chip replaces
            // the input.
            if (pending <= 0.0) {
                Text("Completo", style = getLabelTextStyle(), color = PosPalette.Steel)
                // The chip reads received over expected, for example "5 / 5".
                StatusChip(
                    text = MoneyFormatter.formatCompact(dto.receivedQuantity) + " / " +
                        MoneyFormatter.formatCompact(dto.expectedQuantity),
                    tone = StatusTone.Success,
                )
            } else {
                Text("Recibir ahora", style = getLabelTextStyle(), color = PosPalette.Steel)
                // Null, blank or non-numeric text shows as 0, and values are clamped into
                // 0..pending, so with pending 4 a typed "7" displays 4.
                val n = (input?.trim()?.toDoubleOrNull() ?: 0.0)
                    .coerceIn(0.0, pending)
                // AmountField is only given a lower bound, so the callback clamps again to pending
                // before rounding. Whole results are sent without a decimal part, so 2.0 becomes
                // "2", while 1.23456 becomes "1.235".
                AmountField(
                    value = n,
                    onValueChange = { v: Double ->
                        val clamped = v.coerceIn(0.0, pending)
                        // Round to at most 3 decimals.
                        val rounded = (kotlin.math.round(clamped * 1000) / 1000.0)
                        onQuantityChange(
                            if (rounded % 1.0 == 0.0) rounded.toLong().toString()
                            else rounded.toString(),
                        )
                    },
                    step = 1.0,
                    min = 0.0,
                )
            }
        }
    }
}
