/*
 * Renders the cart totals panel from a nullable cart state and picks one of two layouts by window
 * size class. A null state, or one with no lines, is treated as empty: the count and amounts fall
 * back to zero, and the pay button is disabled. A size class that is not expanded gets a single
 * horizontal bar with the count, total, savings and buttons. An expanded one gets a vertical
 * summary with subtotal, discount, total, a promotion chip and full-width buttons. Both layouts
 * only invoke the onPay and onClear callbacks, and the private SummaryRow draws the label/value
 * lines of the expanded layout.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.LocalCompactMode
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.shared.api.dto.CartStateDto

/**
 * Stateless view: it reads everything from dto and the composition locals, and leaves paying and
 * clearing to the caller's callbacks.
 */
@Composable
fun CartSummary(
    dto         : CartStateDto?,
    onPay       : () -> Unit,
    onClear     : () -> Unit,
    modifier    : Modifier = Modifier
) {
    // Button enabling depends on the lines list, while the number shown comes from lineCount, a
    // separate field of the same state.
    val hasItems = dto != null && dto.lines.isNotEmpty()
    // With no cart the discount is 0, so the savings text, discount row and promotion chip are all
    // skipped; they appear only for values strictly above zero.
    val discount = dto?.discountCents ?: 0L
    val sizeClass = LocalWindowSizeClass.current

    // Any size class that is not expanded takes the compact bar; everything else falls through to
    // the full column.
    if (sizeClass.isNotExpanded) {
        // Compact: totals as horizontal bar
        Column(modifier = modifier.fillMaxWidth()) {
            HorizontalDivider(color = PosPalette.Border)
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(PosPalette.Surface)
                    .padding(horizontal = 14.dp, vertical = 10.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1f gives the text column all width left after the buttons, so the buttons
                // keep their natural width and the amounts wrap or shrink instead.
                Column(Modifier.weight(1f)) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            text          = "Productos: ",
                            style         = PosTypography.label,
                            color         = PosPalette.Steel,
                            fontSize      = 12.sp,
                        )
                        Text(
                            text          = "${dto?.lineCount ?: 0}",
                            style         = PosTypography.caption,
                            color         = PosPalette.Steel,
                            fontSize      = 12.sp,
                        )
                    }
                    Text(
                        text          = MoneyFormatter.formatCents(dto?.totalCents ?: 0L),
                        style         = PosTypography.amount,
                        color         = PosPalette.Primary,
                        fontSize      = 22.sp,
                        fontWeight    = FontWeight.Bold,
                    )
                    // The savings line adds height to the bar only when a discount exists, so the
                    // bar is one line taller with a discount.
                    if (discount > 0) {
                        Text(
                            "Ahorras ${MoneyFormatter.formatCents(discount)}",
                            style = PosTypography.label,
                            color = PosPalette.SuccessText,
                            fontSize = 11.sp
                        )
                    }
                }
                // In this layout Limpiar is removed entirely when the cart is empty, whereas the
                // expanded layout keeps it visible but disabled.
                if (hasItems) {
                    PosButton(
                        text    = "Limpiar",
                        onClick = onClear,
                        style   = ButtonStyle.Ghost,
                    )
                }
                // COBRAR is always shown but only clickable when there are lines, so onPay is
                // never fired for an empty cart from this button.
                PosButton(
                    text     = "COBRAR",
                    onClick  = onPay,
                    modifier = Modifier.height(48.dp),
                    style    = ButtonStyle.Primary,
                    enabled  = hasItems,
                )
            }
        }
    } else {
    // Expanded: full summary column
    val totalFontSize = if (LocalCompactMode.current) 22.sp else 28.sp
    // The total's size comes from LocalCompactMode, 22sp when it is true and 28sp otherwise, while
    // the other text sizes are fixed.
    Column(
        modifier = modifier
            .background(PosPalette.Surface)
            .padding(horizontal = 20.dp, vertical = 18.dp)
    ) {
        Text(
            text          = "RESUMEN",
            style         = PosTypography.caption,
            color         = PosPalette.Steel,
            fontSize      = 12.sp,
            fontWeight    = FontWeight.SemiBold,
            letterSpacing = 0.96.sp,
        )
        Spacer(Modifier.height(16.dp))

        // Line count
        SummaryRow("Productos", "${dto?.lineCount ?: 0}")
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = PosPalette.Border)
        Spacer(Modifier.height(12.dp))

        // Subtotal / discount
        SummaryRow(
            label = "Subtotal",
            value = MoneyFormatter.formatCents(dto?.subtotalCents ?: 0L),
        )
        // The discount value is prefixed with a minus sign character, for example a discount of
        // 500 cents shows that sign before the formatted 500-cent amount.
        if (discount > 0) {
            Spacer(Modifier.height(6.dp))
            SummaryRow(
                label = "Descuento",
                value = "−${MoneyFormatter.formatCents(discount)}",
                color = PosPalette.SuccessText,
            )
        }
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = PosPalette.Border)
        Spacer(Modifier.height(12.dp))

        // TOTAL
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                "TOTAL",
                style = PosTypography.body,
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 0.32.sp,
            )
            Text(
                text       = MoneyFormatter.formatCents(dto?.totalCents ?: 0L),
                style      = PosTypography.amount,
                color      = PosPalette.Primary,
                fontSize   = totalFontSize,
                fontWeight = FontWeight.Bold,
            )
        }

        // Applied promotions badge
        if (discount > 0) {
            // The count falls back to 0 with no state; only exactly 1 takes the singular word, so
            // 0 and 2 both read "promociones".
            val promoCount = dto?.appliedPromotionCount ?: 0
            Spacer(Modifier.height(10.dp))
            StatusChip(
                text     = "Descuento aplicado: ${MoneyFormatter.formatCents(discount)} · $promoCount ${if (promoCount == 1) "promoción" else "promociones"}",
                tone     = StatusTone.Success,
                modifier = Modifier.fillMaxWidth(),
            )
        }

        // The weighted spacer takes the leftover vertical space in this column, pushing the
        // buttons and F2 caption to the bottom of the panel when its height is bounded.
        Spacer(Modifier.weight(1f).height(24.dp))

        // Cobrar — primary CTA
        PosButton(
            text     = "COBRAR",
            onClick  = onPay,
            modifier = Modifier.fillMaxWidth().height(52.dp),
            style    = ButtonStyle.Primary,
            enabled  = hasItems,
        )
        Spacer(Modifier.height(6.dp))
        // The F2 text is only a caption under the pay button; this composable handles no key input
        // itself.
        Text(
            text = "F2",
            modifier = Modifier.fillMaxWidth(),
            style = PosTypography.caption,
            color = PosPalette.Steel,
            fontSize = 11.sp,
            textAlign = TextAlign.Center,
        )

        // Extra gap separates the secondary clear action from the pay button and its caption.
        Spacer(Modifier.height(16.dp))

        // Limpiar — secondary
        PosButton(
            text     = "Limpiar",
            onClick  = onClear,
            modifier = Modifier.fillMaxWidth(),
            style    = ButtonStyle.Secondary,
            enabled  = hasItems,
        )
    }
    }
}

/**
 * Label sits at the start and value at the end of the full width, aligned on their bottoms; the
 * color parameter tints only the value, the label always stays in Steel.
 */
@Composable
private fun SummaryRow(
    label    : String,
    value    : String,
    color    : Color = PosPalette.Carbon,
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.Bottom,
    ) {
        Text(label, style = PosTypography.body, color = PosPalette.Steel)
        Text(value, style = PosTypography.bodyStrong, color = color)
    }
}
