/*
 * Renders a row of payment-method chips, one for each PaymentMethod entry, all given equal width.
 * The chip whose entry equals the caller's method is drawn filled and the others outlined. The
 * selector holds no selection state: taps only go out through onSelect, so the caller must pass
 * the new method back in for the highlight to move.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.SwapHoriz
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.theme.EnaroPalette as AppColors
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.core.theme.ThemeShapes as shapes
import com.brarolia.pos.shared.api.dto.PaymentMethod

@Composable
fun PaymentMethodSelector(
    method: PaymentMethod,
    onSelect: (PaymentMethod) -> Unit,
    modifier: Modifier = Modifier) {
    Row(
        modifier              = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Chips follow the enum's declaration order, and these when expressions have no else, so a
        // new PaymentMethod constant will not compile until it gets a label and an icon.
        PaymentMethod.entries.forEach { entry ->
            val label = when (entry) {
                PaymentMethod.CASH     -> "EFECTIVO"
                PaymentMethod.CARD     -> "TARJETA"
                PaymentMethod.TRANSFER -> "TRANSFERENCIA"
            }
            val icon: ImageVector = when (entry) {
                PaymentMethod.CASH     -> Icons.Default.Payments
                PaymentMethod.CARD     -> Icons.Default.CreditCard
                PaymentMethod.TRANSFER -> Icons.Default.SwapHoriz
            }
            PaymentMethodChip(
                label    = label,
                icon     = icon,
                selected = entry == method,
                onClick  = { onSelect(entry) },
                modifier = Modifier.weight(1f),
            )
        }
    }
}

/**
 * Draws one tappable chip whose fill, border, text colour and weight all switch on selected.
 */
@Composable
private fun PaymentMethodChip(
    label: String,
    icon: ImageVector,
    selected: Boolean,
    onClick: () -> Unit,
    modifier: Modifier = Modifier) {
    // The same shape is used for clip and border, so the outline follows the clipped edge.
    val shape = shapes.avatarSize
    // Clipping comes before background and clickable, so both the fill and the touch ripple stay
    // inside the shape.
    Row(
        modifier = modifier
            .height(44.dp)
            .clip(shape)
            .then(
                if (selected) {
                    // A selected chip is only filled and has no border, while an unselected chip
                    // gets only a 1dp outline.
                    Modifier.background(AppColors.primary)
                } else {
                    Modifier.border(BorderStroke(1.dp, AppColors.border), shape)
                }
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp, Alignment.CenterHorizontally),
        verticalAlignment     = Alignment.CenterVertically,
    ) {
        Icon(
            imageVector        = icon,
            contentDescription = null,
            modifier           = Modifier.size(17.dp),
            tint               = if (selected) AppColors.white else AppColors.carbon,
        )
        // With the threshold of eight characters, "TRANSFERENCIA" (13) drops to 12sp, while
        // "EFECTIVO" (8) and "TARJETA" (7) keep 13sp. The explicit colour, size and weight take
        // precedence over the matching values in style.
        Text(
            text       = label,
            color      = if (selected) AppColors.white else AppColors.carbon,
            // Longer labels get a smaller font so they fit on one line.
            fontSize   = if (label.length > 8) 12.sp else 13.sp,
            fontWeight = if (selected) FontWeight.W500 else FontWeight.W400,
            textAlign  = TextAlign.Center,
            maxLines   = 1,
            style      = AppTypography.getLabelTextStyle(),
        )
    }
}
