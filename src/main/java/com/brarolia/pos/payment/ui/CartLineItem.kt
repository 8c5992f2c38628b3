/*
 * Renders one cart line as a bordered card built only from the given CartLineDto, unit list and
 * conversion factor, and reports edits back through the three callbacks without holding any state
 * of its own. The card has three rows: a header with name, SKU and a delete button, a row with the
 * quantity field, the unit control and the prices, and an optional row of badges. One discount
 * flag, computed once at the top, drives both the price display and the promotion badge, so those
 * two parts always agree.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.ui.components.AmountField
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.sync.UnitOption
import com.brarolia.pos.shared.api.dto.CartLineDto

/** Ítem de carrito: nombre, SKU, cantidad, unidad, precio unitario, total de línea y badges de nivel/promoción. */
@Composable
fun CartLineItem(
    dto: CartLineDto,
    factor: Double,
    units: List<UnitOption>,
    onQuantityChange: (Double) -> Unit,
    onUnitSelected: (UnitOption) -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Paso: 1 si la cantidad es entera, 0.5 si es fraccionaria.
    val step = if (dto.quantity % 1.0 == 0.0) 1.0 else 0.5
    // The discounted total is read once into a local value. The flag below tests this same local
    // for null, so the discounted branch only ever formats a non-null value.
    val discountedLineTotalCents = dto.discountedLineTotalCents
    // All three conditions must hold. A line with a promotionId but a lineDiscountCents of 0
    // counts as undiscounted: it shows no struck-through price and no promotion badge.
    val hasDiscount = dto.promotionId != null && dto.lineDiscountCents > 0 && discountedLineTotalCents != null
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(PosShapes.medium)
            .background(PosPalette.white)
            .border(1.dp, PosPalette.outline, PosShapes.medium)
            .padding(14.dp),
    ) {
        // Header row. Weight(1f) lets the name and SKU column fill whatever width the fixed 48dp
        // delete circle leaves.
        Row(verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) {
                Text(
                    dto.productName,
                    fontWeight = FontWeight.SemiBold,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                    style = MaterialTheme.typography.titleSmall,
                )
                Text(
                    "SKU ${dto.sku}",
                    modifier = Modifier.padding(top = 3.dp),
                    color = PosPalette.steel,
                    fontSize = 12.sp,
                    style = PosTypography.captionTextStyle,
                )
            }
            Spacer(Modifier.width(8.dp))
            // The whole 48dp circle is clickable, not just the 20dp icon, and a tap goes straight
            // to onRemove with no confirmation step here.
            Column(
                modifier = Modifier
                    .size(48.dp)
                    .clip(CircleShape)
                    .background(PosPalette.dangerSoft)
                    .clickable(onClick = onRemove),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Icon(
                    Icons.Default.Delete,
                    contentDescription = "Eliminar ${dto.productName} del carrito",
                    modifier = Modifier.size(20.dp),
                    tint = PosPalette.danger,
                )
            }
        }
        Spacer(Modifier.height(12.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The same step value is passed as both min and step. It is recomputed from the
            // current quantity on each recomposition, so a quantity of 2.5 gets 0.5 for both,
            // while 3.0 gets 1.0 for both.
            AmountField(
                value = dto.quantity,
                onValueChange = onQuantityChange,
                min = step,
                step = step,
                label = dto.productName,
                modifier = Modifier.height(48.dp),
            )
            // The picker appears only when there is a real choice between units. With one unit, or
            // an empty list, selectedUnit is shown uppercased in a neutral chip, and
            // onUnitSelected can never fire.
            if (units.size > 1) {
                UnitPicker(dto.selectedUnit, factor, units, onUnitSelected)
            } else {
                StatusChip(dto.selectedUnit.uppercase(), StatusTone.Neutral)
            }
            // The price column takes the rest of the row and aligns right. softWrap is false and
            // maxLines is 1, so each amount stays on a single line.
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.End) {
                Text(
                    "${MoneyFormatter.formatCents(dto.unitPriceCents)} c/u",
                    color = PosPalette.steel,
                    fontSize = 12.sp,
                    softWrap = false,
                    maxLines = 1,
                    style = PosTypography.captionTextStyle,
                )
                // When discounted, the original lineTotalCents is shown struck through, above the
                // discounted total in the success color. Otherwise lineTotalCents is shown alone
                // as the main amount.
                if (hasDiscount) {
                    Text(
                        MoneyFormatter.formatCents(dto.lineTotalCents),
                        color = PosPalette.steel,
                        fontSize = 12.sp,
                        textDecoration = TextDecoration.LineThrough,
                        softWrap = false,
                        maxLines = 1,
                        style = PosTypography.captionTextStyle,
                    )
                    Text(
                        MoneyFormatter.formatCents(discountedLineTotalCents),
                        color = PosPalette.success,
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                        style = PosTypography.amountTextStyle,
                    )
                } else {
                    Text(
                        MoneyFormatter.formatCents(dto.lineTotalCents),
                        fontSize = 16.sp,
                        fontWeight = FontWeight.Bold,
                        softWrap = false,
                        maxLines = 1,
                        style = PosTypography.amountTextStyle,
                    )
                }
            }
        }
        val tierApplied = dto.tierApplied
        // The spacer sits inside this condition, so a line with no tier and no discount has no
        // empty gap at the bottom of the card.
        if (tierApplied != null || hasDiscount) {
            Spacer(Modifier.height(10.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                tierApplied?.let { StatusChip(it, StatusTone.Info) }
                if (hasDiscount) {
                    // If promotionName is null, the badge falls back to "Promo". The savings shown
                    // are lineDiscountCents, the same amount that separates the struck-through
                    // total from the discounted one.
                    StatusChip("${dto.promotionName ?: "Promo"} · ahorras ${MoneyFormatter.formatCents(dto.lineDiscountCents)}", StatusTone.Success)
                }
            }
        }
    }
}
