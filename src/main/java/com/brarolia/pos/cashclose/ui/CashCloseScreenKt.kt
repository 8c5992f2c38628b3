/*
 * Stateless Compose pieces for a cash register close flow: a numbered step indicator, a tappable
 * summary card for one close record, a large display of the cash being typed with its expected and
 * counted amounts, a badge for the cash difference, and title and label/value rows. Each function
 * draws only what its parameters give it and keeps no state of its own, except the caret animation
 * inside the counted-cash display. Callers own the typed text and the cent amounts and pass them
 * in again on each recomposition, so input handling lives outside these functions. Amounts are
 * shown through formatCents, and most of them use the shared numeric text style.
 */
package com.brarolia.pos.cashclose.ui

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.automirrored.filled.TrendingDown
import androidx.compose.material.icons.automirrored.filled.TrendingUp
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.DateRange
import androidx.compose.material.icons.filled.KeyboardArrowRight
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.theme.EnaroPalette as AppColors
import com.brarolia.pos.core.theme.ThemeShapes as AppShapes
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto

@Composable
fun stepsList(steps: List<Pair<String, StepStatus>>, modifier: Modifier = Modifier) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .background(AppColors.White)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Steps are numbered from 1 by position, and a connector bar follows every step but the
        // last. Three steps give two bars, and an empty list leaves an empty white row.
        steps.forEachIndexed { index, (label, st) ->
            stepItem(index + 1, label, st)
            if (index < steps.size - 1) {
                // A bar takes the colour of the step to its left, so it turns green as soon as
                // that step is Done, even while the next step is still Pending.
                val lineColor = if (st == StepStatus.Done) AppColors.Success else AppColors.Border
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .height(2.dp)
                        .background(lineColor),
                )
            }
        }
    }
}

@Composable
private fun stepItem(number: Int, label: String, status: StepStatus) {
    // Each status maps to a circle fill and a foreground colour, which is used for both the number
    // and the check icon. Pending uses a muted pair so unreached steps recede.
    val (bg, fg) = when (status) {
        StepStatus.Done -> AppColors.Success to AppColors.White
        StepStatus.Active -> AppColors.Primary to AppColors.White
        StepStatus.Pending -> AppColors.Surface to AppColors.Muted
    }
    Row(
        horizontalArrangement = Arrangement.spacedBy(7.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(AppShapes.circle)
                .background(bg),
            contentAlignment = Alignment.Center,
        ) {
            // A finished step swaps its number for a check mark, so numbers show only while a step
            // is Active or Pending.
            if (status == StepStatus.Done) {
                Icon(Icons.Filled.Check, null, Modifier.size(14.dp), tint = fg)
            } else {
                Text("$number", color = fg, fontSize = 11.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        Text(
            label,
            color = if (status == StepStatus.Pending) AppColors.Muted else AppColors.Carbon,
            fontSize = 12.sp,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

@Composable
fun closeSummary(
    dto: CashRegisterCloseDto,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    highlighted: Boolean = false,
) {
    // The chip text and tone come from balanceStatus applied to cashDifferenceCents. The card adds
    // no difference rule of its own.
    val (differenceLabel, differenceTone) = balanceStatus(dto.cashDifferenceCents)
    // highlighted singles out one card by thickening the border from 1 dp to 2 dp and switching it
    // to the primary colour. Nothing else about the card changes.
    val borderWidth = if (highlighted) 2.dp else 1.dp
    val borderColor = if (highlighted) AppColors.Primary else AppColors.Border

    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .border(borderWidth, borderColor, AppShapes.card)
            .background(AppColors.White)
            .clickable(onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                // A long folio is cut to one line with an ellipsis, so the row keeps room for the
                // trailing arrow.
                Text(
                    text = dto.folio,
                    color = AppColors.Carbon,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 1,
                    style = AppTypography.numeric.copy(fontWeight = FontWeight.Medium),
                )
                Spacer(Modifier.height(3.dp))
                Row(
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Filled.DateRange, null, Modifier.size(13.dp), tint = AppColors.Muted)
                    Text(
                        text = formatDateTime(dto.closedAt),
                        color = AppColors.Muted,
                        style = AppTypography.caption,
                    )
                }
            }
            Icon(Icons.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = AppColors.Muted)
        }

        Spacer(Modifier.height(12.dp))

        HorizontalDivider(color = AppColors.Border)

        Spacer(Modifier.height(12.dp))

        Row(verticalAlignment = Alignment.Bottom) {
            Column(modifier = Modifier.weight(1f)) {
                Text("Total", color = AppColors.Muted, fontSize = 11.5.sp)
                Spacer(Modifier.height(2.dp))
                Text(
                    text = formatCents(dto.grandTotalCents),
                    color = AppColors.Carbon,
                    style = AppTypography.numeric.copy(fontSize = 17.sp, fontWeight = FontWeight.Bold),
                )
            }
            // The chip lines up with the bottom edge of the total because this row aligns its
            // children to Alignment.Bottom.
            StatusChip(differenceLabel, differenceTone)
        }
    }
}

/**
 * label carries the raw typed text rather than a caption, since the caption is fixed. countedCents
 * being null means no count has been given yet.
 */
@Composable
fun countedAmountRow(
    label: String,
    expectedCents: Long,
    countedCents: Long?,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(AppColors.Surface)
            .padding(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Efectivo contado", color = AppColors.Muted, fontSize = 12.sp)
        Spacer(Modifier.height(6.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                "$",
                color = AppColors.Muted,
                style = AppTypography.numeric.copy(fontSize = 22.sp, fontWeight = FontWeight.Medium),
            )
            Spacer(Modifier.width(4.dp))
            // An empty text shows a faded 0.00 placeholder at 55% alpha instead of a blank line.
            val isEmpty = label.isEmpty()
            // Groups the integer part in thousands with commas and keeps the typed decimals.
            val display = if (isEmpty) {
                "0.00"
            } else {
                // limit = 2 splits only at the first dot, so any later dots stay in the decimal
                // part.
                val parts = label.split(".", limit = 2)
                // For example, "1234567.5" splits into "1234567" and "5". Reversed, the integer
                // part is "7654321", which chunks into "765", "432" and "1", joins as "765,432,1"
                // and reverses back to "1,234,567", giving "1,234,567.5". The text ".5" gets "0"
                // as its integer part and shows "0.5", and "12." keeps its trailing dot as "12.".
                val grouped = parts[0].ifEmpty { "0" }.reversed().chunked(3).joinToString(",").reversed()
                if (parts.size == 2) grouped + "." + parts[1] else grouped
            }
            Text(
                text = display,
                color = if (isEmpty) AppColors.Muted.copy(alpha = 0.55f) else AppColors.Carbon,
                style = AppTypography.numeric.copy(fontSize = 34.sp, fontWeight = FontWeight.Bold),
            )
            // The caret follows the number, so the amount reads as a live input field.
            blinkingCaret()
        }
        Spacer(Modifier.height(12.dp))
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // These calls use the label, value and color argument names, which resolve to the
            // private stacked labeledValue below and not to the public row version with the same
            // name.
            labeledValue(
                label = "Esperado",
                value = formatCents(expectedCents),
                color = AppColors.Carbon,
                modifier = Modifier.weight(1f),
            )
            Icon(Icons.AutoMirrored.Filled.ArrowForward, null, Modifier.size(18.dp), tint = AppColors.Border)
            labeledValue(
                label = "Contado",
                value = countedCents?.let { formatCents(it) } ?: "—",
                color = if (countedCents != null) AppColors.Carbon else AppColors.Muted,
                modifier = Modifier.weight(1f),
            )
        }
    }
}

@Composable
private fun labeledValue(
    label: String,
    value: String,
    color: Color,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(label, color = AppColors.Muted, fontSize = 11.sp)
        Spacer(Modifier.height(2.dp))
        Text(
            value,
            color = color,
            style = AppTypography.numeric.copy(fontSize = 14.sp, fontWeight = FontWeight.SemiBold),
        )
    }
}

@Composable
private fun blinkingCaret() {
    // The transition runs while the caret is in composition. Alpha goes from 1 to 0 over 550 ms
    // with linear easing and then back, so one full blink lasts 1100 ms.
    val transition = rememberInfiniteTransition(label = "caret")
    val alpha by transition.animateFloat(
        initialValue = 1f,
        targetValue = 0f,
        animationSpec = infiniteRepeatable(
            animation = tween(550, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "caret-alpha",
    )
    // alpha comes before the size and background modifiers, so the whole 2 by 30 dp bar fades as
    // one.
    Box(
        modifier = Modifier
            .padding(start = 2.dp)
            .alpha(alpha)
            .width(2.dp)
            .height(30.dp)
            .background(AppColors.Primary),
    )
}

@Composable
fun differenceBadge(cents: Long, modifier: Modifier = Modifier) {
    // The sign picks the style. Below zero is a shortage in danger colours, above zero is a
    // surplus in info colours, and exactly zero is balanced with a check icon.
    val (background, contentColor, icon, label) = when {
        cents < 0 -> DifferenceStyle(
            AppColors.DangerContainer,
            AppColors.OnDangerContainer,
            Icons.AutoMirrored.Filled.TrendingDown,
            "Faltante",
        )
        cents > 0 -> DifferenceStyle(
            AppColors.InfoContainer,
            AppColors.OnInfoContainer,
            Icons.AutoMirrored.Filled.TrendingUp,
            "Sobrante",
        )
        else -> DifferenceStyle(
            AppColors.SuccessContainer,
            AppColors.OnSuccessContainer,
            Icons.Filled.Check,
            "Cuadrado",
        )
    }
    // Only positive amounts get an explicit plus sign: 2550 cents becomes "+" followed by
    // formatCents(2550). Zero and negative amounts go to formatCents unchanged.
    val formattedAmount = if (cents > 0) {
        "+${formatCents(cents)}"
    } else {
        formatCents(cents)
    }
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.card)
            .background(background)
            .padding(horizontal = 16.dp, vertical = 13.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Icon(icon, null, Modifier.size(16.dp), tint = contentColor)
            Text(label, color = contentColor, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        }
        Text(
            formattedAmount,
            color = contentColor,
            style = AppTypography.numeric.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
        )
    }
}

@Composable
fun sectionTitle(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = AppColors.Muted,
        fontSize = 11.5.sp,
        fontWeight = FontWeight.SemiBold,
    )
}

@Composable
fun labeledValue(
    title: String,
    modifier: Modifier = Modifier,
    value: String? = null,
    valueColor: Color = AppColors.Carbon,
    content: (@Composable () -> Unit)? = null,
) {
    Row(
        modifier = modifier
            .fillMaxWidth()
            .padding(vertical = 7.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, color = AppColors.Muted, style = AppTypography.body)
        // When content is given it is always drawn and value is ignored. invoke returns Unit,
        // which is never null, so the elvis branch runs only when content is null. When both are
        // null, only the title shows.
        content?.invoke() ?: value?.let {
            Text(it, color = valueColor, style = AppTypography.numeric.copy(fontWeight = FontWeight.Medium))
        }
    }
}

@Composable
fun headerWithValue(
    title: String,
    value: String,
    modifier: Modifier = Modifier,
) {
    // The divider spans the full width above the row, and only top padding is added, so any space
    // below comes from the caller's modifier.
    Column(modifier = modifier.fillMaxWidth()) {
        HorizontalDivider(color = AppColors.Border)
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                title,
                color = AppColors.Carbon,
                style = AppTypography.body.copy(fontWeight = FontWeight.Bold),
            )
            Text(
                value,
                color = AppColors.Carbon,
                style = AppTypography.numeric.copy(fontSize = 18.sp, fontWeight = FontWeight.Bold),
            )
        }
    }
}
