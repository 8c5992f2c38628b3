/*
 * Renders the open sales of a point-of-sale terminal in three forms: a horizontally scrolling
 * strip of tabs, a compact selector that shows one sale, and a full list with a button for a new
 * sale. `OpenSale` is an import alias for `CartSummary`, and every form reads its `cartId`,
 * `label`, `lineCount` and `totalCents`. The composables hold no selection state. The caller
 * passes the list and the selected id, and each tap is reported back through a callback that
 * carries the sale's `cartId`. `SalesListScreen` chooses between the tab strip and the compact
 * selector. All three forms share `formatSaleSummary` for the second line of text, and the
 * selected tab gets its outline from `ticketNotchModifier`.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.sync.CartSummary as OpenSale
import com.brarolia.pos.core.ui.components.ButtonStyle

/**
 * Builds the second line of text for a sale from the line count, the word "art", a middle dot and
 * `totalCents` passed through `formatMoney`. For example, `lineCount` 3 gives "3 art · " followed
 * by whatever `formatMoney` returns for the total.
 */
private fun OpenSale.formatSaleSummary(): String {
    return "$lineCount art \u00b7 ${formatMoney(totalCents)}"
}

/**
 * With `isActive` true, the compact `SaleListSection` is shown, and `onSaleSelected` and
 * `onCloseSale` go unused: a tap there reports `onOpenSales` instead. Otherwise the tab strip is
 * shown, and it reports selection, closing and new sale separately.
 */
@Composable
fun SalesListScreen(
    openSales: List<OpenSale>,
    selectedCartId: String?,
    onSaleSelected: (String) -> Unit,
    onNewSale: () -> Unit,
    onCloseSale: (String) -> Unit,
    modifier: Modifier = Modifier,
    isActive: Boolean = false,
    onOpenSales: () -> Unit = {},
) {
    // With no open sales nothing is composed at all, so the divider and the "Nueva venta" action
    // disappear too. This return is also what keeps `SaleListSection`, which calls `first()`, from
    // ever receiving an empty list.
    if (openSales.isEmpty()) {
        return
    }
    if (isActive) {
        SaleListSection(
            openSales = openSales,
            selectedCartId = selectedCartId,
            onOpenSales = onOpenSales,
            onNewSale = onNewSale,
            modifier = modifier,
        )
        return
    }
    Column(
        modifier = modifier
            .fillMaxWidth(),
    ) {
        // `rememberScrollState` keeps the scroll offset across recompositions, so a new selection
        // does not jump the strip back to the start. Bottom alignment lines up tabs of different
        // heights, such as a selected tab with its close button, on the divider below.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(PosColors.SurfaceAlt)
                .horizontalScroll(rememberScrollState())
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(2.dp),
            verticalAlignment = Alignment.Bottom,
        ) {
            // A tab is selected only when its `cartId` equals `selectedCartId`, so a null or
            // unknown id leaves every tab unselected. Each lambda captures its own sale's
            // `cartId`.
            openSales.forEach { sale ->
                SaleRow(
                    sale = sale,
                    isSelected = sale.cartId == selectedCartId,
                    onClick = { onSaleSelected(sale.cartId) },
                    onClose = { onCloseSale(sale.cartId) },
                )
            }
            // The action sits after the last tab inside the same scrolling row, so it scrolls
            // along with the tabs.
            ActionButtons(
                onNewSale = onNewSale,
            )
        }
        HorizontalDivider(
            color = PosColors.Border,
        )
    }
}

/**
 * Draws one tab with a fixed width of 172dp. A selected tab gets a white background, the outline
 * and a close button. An unselected tab has no background and cannot be closed from the strip.
 */
@Composable
private fun SaleRow(
    sale: OpenSale,
    isSelected: Boolean,
    onClick: () -> Unit,
    onClose: () -> Unit,
) {
    // Only the top corners are rounded, so the tab opens into the content beneath it. The 10dp
    // radius matches `notchRadius` in `ticketNotchModifier`, so the outline follows the clipped
    // edge.
    val topOnly = RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp)
    // The order of modifiers matters here. `clip` comes before the background and `clickable`, so
    // both the fill and the ripple take the rounded shape. `padding` comes after `clickable`, so
    // the padded area is also tappable.
    Column(
        modifier = Modifier
            .width(172.dp)
            .clip(topOnly)
            .then(
                if (isSelected) {
                    Modifier
                        .background(Color.White)
                        .ticketNotchModifier()
                } else {
                    Modifier
                },
            )
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        verticalArrangement = Arrangement.spacedBy(3.dp),
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(7.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(
                modifier = Modifier
                    .size(7.dp)
                    .clip(CircleShape)
                    .background(
                        if (isSelected) {
                            PosColors.Accent
                        } else {
                            PosColors.TextMuted
                        },
                    ),
            )
            // `weight(1f)` gives the label whatever width is left after the dot, which pushes the
            // close button to the end of the row.
            Text(
                text = sale.label,
                modifier = Modifier.weight(1f),
                color = if (isSelected) {
                    PosColors.TextPrimary
                } else {
                    PosColors.TextSecondary
                },
                fontSize = 14.sp,
                fontWeight = if (isSelected) {
                    FontWeight.Bold
                } else {
                    FontWeight.SemiBold
                },
                style = PosTypography.body,
            )
            // The close button's `clickable` sits inside the tab's own `clickable`. Compose hands
            // the tap to the innermost clickable, so tapping the icon calls `onClose` rather than
            // `onClick`.
            if (isSelected) {
                Box(
                    modifier = Modifier
                        .size(18.dp)
                        .clip(CircleShape)
                        .clickable(onClick = onClose),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        imageVector = Icons.Default.Close,
                        contentDescription = "Cerrar ${sale.label}",
                        modifier = Modifier.size(14.dp),
                        tint = PosColors.TextMuted,
                    )
                }
            }
        }
        // The text is kept to one line without wrapping, so a long amount cannot make one tab
        // taller than the others inside the fixed 172dp width.
        Text(
            text = sale.formatSaleSummary(),
            color = if (isSelected) {
                PosColors.TextPrimary
            } else {
                PosColors.TextSecondary
            },
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
            style = PosTypography.caption,
        )
    }
}

/**
 * Uses the same top-rounded clip and padding as a tab, so it lines up with the tabs. "F8" is only
 * displayed text: no key handling happens here.
 */
@Composable
private fun ActionButtons(
    onNewSale: () -> Unit,
) {
    Row(
        modifier = Modifier
            .clip(RoundedCornerShape(topStart = 10.dp, topEnd = 10.dp))
            .clickable(onClick = onNewSale)
            .padding(horizontal = 16.dp, vertical = 11.dp),
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "+",
            color = PosColors.Accent,
            fontSize = 19.sp,
            style = PosTypography.body,
        )
        Text(
            text = "Nueva venta",
            color = PosColors.Accent,
            fontSize = 14.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
            style = PosTypography.body,
        )
        Text(
            text = "F8",
            color = PosColors.TextMuted,
            fontSize = 12.sp,
            style = PosTypography.caption,
        )
    }
}

/**
 * Shows a single sale: the selected one, or the first sale when the selected id is null or not in
 * the list. The whole box reports `onOpenSales`, and the square button reports `onNewSale`. This
 * needs a non-empty list, because `first()` throws `NoSuchElementException` when the list is
 * empty.
 */
@Composable
private fun SaleListSection(
    openSales: List<OpenSale>,
    selectedCartId: String?,
    onOpenSales: () -> Unit,
    onNewSale: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // For ids [a, b], a selection of "b" shows b, while a selection of "z" or null falls back to
    // a.
    val firstSale = openSales.firstOrNull { it.cartId == selectedCartId } ?: openSales.first()
    Column(
        modifier = modifier.fillMaxWidth(),
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Takes all width except the 44dp add button and the 8dp gap. Its height of 44dp
            // matches the button, so the two sit level.
            Row(
                modifier = Modifier
                    .weight(1f)
                    .height(44.dp)
                    .clip(PosShapes.control)
                    .border(
                        width = 1.dp,
                        color = PosColors.Border,
                        shape = PosShapes.control,
                    )
                    .clickable(onClick = onOpenSales)
                    .padding(horizontal = 12.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(
                    modifier = Modifier
                        .size(7.dp)
                        .clip(CircleShape)
                        .background(PosColors.Accent),
                )
                // Weighting the text column keeps a long label from pushing the arrow icon out of
                // the box.
                Column(
                    modifier = Modifier.weight(1f),
                ) {
                    Text(
                        text = firstSale.label,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                        style = PosTypography.body,
                    )
                    Text(
                        text = firstSale.formatSaleSummary(),
                        color = PosColors.TextSecondary,
                        fontSize = 12.sp,
                        softWrap = false,
                        maxLines = 1,
                        style = PosTypography.caption,
                    )
                }
                Icon(
                    imageVector = Icons.Default.KeyboardArrowDown,
                    contentDescription = "Ver ventas abiertas",
                    modifier = Modifier.size(16.dp),
                    tint = PosColors.TextSecondary,
                )
            }
            Box(
                modifier = Modifier
                    .size(44.dp)
                    .clip(PosShapes.control)
                    .background(PosColors.Accent)
                    .clickable(onClick = onNewSale),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Default.Add,
                    contentDescription = "Nueva venta",
                    modifier = Modifier.size(20.dp),
                    tint = PosColors.OnAccent,
                )
            }
        }
        HorizontalDivider(
            color = PosColors.Border,
        )
    }
}

// Outlines the top edge of the selected tab with rounded corners, leaving the bottom open.
private fun Modifier.ticketNotchModifier(): Modifier {
    // `drawBehind` paints the outline before the tab's own content, so the label and icons draw
    // over it.
    return drawBehind {
        val strokeWidth = 1.dp.toPx()
        val notchRadius = 10.dp.toPx()
        // The path is traced clockwise from the bottom left: up the left edge, through a quarter
        // arc from 180° to 270°, along the top, through a quarter arc from 270° to 360°, then down
        // the right edge. The bottom is left open. Every coordinate is inset by half the stroke,
        // so the whole stroke stays inside the tab's clipped bounds. Measured in dp on a 172dp
        // tab, the left edge is at 0.5 and the right edge at 171.5.
        val outer = Path().apply {
            moveTo(strokeWidth / 2f, size.height)
            lineTo(strokeWidth / 2f, notchRadius)
            arcTo(
                rect = Rect(
                    offset = Offset(strokeWidth / 2f, strokeWidth / 2f),
                    size = Size(notchRadius * 2f, notchRadius * 2f),
                ),
                startAngleDegrees = 180f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            // The top edge ends where the right arc begins. In dp on a 172dp tab, that is 172 − 10
            // − 0.5 = 161.5, which is the top middle of the arc's rectangle spanning 151.5 to
            // 171.5.
            lineTo(size.width - notchRadius - strokeWidth / 2f, strokeWidth / 2f)
            arcTo(
                rect = Rect(
                    offset = Offset(size.width - notchRadius * 2f - strokeWidth / 2f, strokeWidth / 2f),
                    size = Size(notchRadius * 2f, notchRadius * 2f),
                ),
                startAngleDegrees = 270f,
                sweepAngleDegrees = 90f,
                forceMoveTo = false,
            )
            lineTo(size.width - strokeWidth / 2f, size.height)
        }
        // `Stroke` draws only the outline and centres it on the path, which is why the path is
        // inset by half the stroke width.
        drawPath(
            path = outer,
            color = PosColors.Border,
            style = Stroke(width = strokeWidth),
        )
    }
}

/**
 * Lists every open sale as a row, under a header that shows the count against `openSalesCount`.
 * That count also limits the button: a new sale is allowed only while fewer sales are open. The
 * active row shows "Activa" and cannot be closed from here. Every other row shows a close button,
 * which is the reverse of the tab strip. With an empty list, only the header and the button are
 * shown.
 */
@Composable
fun SalesOverview(
    openSales: List<OpenSale>,
    activeCartId: String?,
    openSalesCount: Int,
    onCartSelected: (String) -> Unit,
    onCartClosed: (String) -> Unit,
    onNewSale: () -> Unit,
) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom,
        ) {
            Text(
                text = "Ventas abiertas",
                fontWeight = FontWeight.Bold,
                style = PosTypography.title,
            )
            // For example, 2 open sales and an `openSalesCount` of 5 show "2 de 5".
            Text(
                text = "${openSales.size} de $openSalesCount",
                color = PosColors.TextSecondary,
                fontSize = 12.sp,
                style = PosTypography.caption,
            )
        }
        Column(
            modifier = Modifier.padding(top = 12.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            openSales.forEach { sale ->
                val isSelected = sale.cartId == activeCartId
                // The active row gets a 10% accent tint and an accent border. Other rows get only
                // the neutral border. Both use the same 10dp shape as the clip, so the border
                // follows the rounded edge.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .then(
                            if (isSelected) {
                                Modifier
                                    .background(PosColors.Accent.copy(alpha = 0.1f))
                                    .border(
                                        width = 1.dp,
                                        color = PosColors.Accent,
                                        shape = RoundedCornerShape(10.dp),
                                    )
                            } else {
                                Modifier.border(
                                    width = 1.dp,
                                    color = PosColors.Border,
                                    shape = RoundedCornerShape(10.dp),
                                )
                            },
                        )
                        .clickable { onCartSelected(sale.cartId) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Box(
                        modifier = Modifier
                            .size(8.dp)
                            .clip(CircleShape)
                            .background(
                                if (isSelected) {
                                    PosColors.Accent
                                } else {
                                    PosColors.TextMuted
                                },
                            ),
                    )
                    Column(
                        modifier = Modifier.weight(1f),
                    ) {
                        Text(
                            text = sale.label,
                            fontSize = 15.sp,
                            fontWeight = if (isSelected) {
                                FontWeight.Bold
                            } else {
                                FontWeight.SemiBold
                            },
                            style = PosTypography.body,
                        )
                        Text(
                            text = sale.formatSaleSummary(),
                            color = if (isSelected) {
                                PosColors.TextPrimary
                            } else {
                                PosColors.TextSecondary
                            },
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            softWrap = false,
                            maxLines = 1,
                            style = PosTypography.caption,
                        )
                    }
                    if (isSelected) {
                        Text(
                            text = "Activa",
                            color = PosColors.Accent,
                            fontSize = 12.sp,
                            fontWeight = FontWeight.SemiBold,
                            style = PosTypography.label,
                        )
                    } else {
                        // The close target is 36dp, larger than its 16dp icon, so it is easier to
                        // hit. As a nested clickable it takes the tap away from the row's
                        // `onCartSelected`.
                        Box(
                            modifier = Modifier
                                .size(36.dp)
                                .clip(CircleShape)
                                .clickable { onCartClosed(sale.cartId) },
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Default.Close,
                                contentDescription = "Cerrar ${sale.label}",
                                modifier = Modifier.size(16.dp),
                                tint = PosColors.TextMuted,
                            )
                        }
                    }
                }
            }
        }
        // `padding` comes after `height`, so the 12dp top gap is taken out of the 52dp, leaving
        // 40dp for the button itself. With 5 sales and an `openSalesCount` of 5, `enabled` is
        // false.
        PosButton(
            text = "Nueva venta",
            onClick = onNewSale,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp)
                .padding(top = 12.dp),
            enabled = openSales.size < openSalesCount,
            style = ButtonStyle.Primary,
        )
    }
}
