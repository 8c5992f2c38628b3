/*
 * Renders the cash payment panel: an amount field, a row of quick-pick bill buttons, an
 * exact-amount button and a change readout. It keeps no state of its own. The caller passes in the
 * typed text and the change already computed in cents, and gets each user action back through
 * callbacks, so all arithmetic on the tendered amount happens outside. Bill values travel as Long
 * cents, the same unit the change readout is formatted from.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.runtime.Composable
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosTextField as SearchBarWithPlaceholder
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes

// Quick-pick bill amounts, in cents, with their labels
private val denominations = listOf(
    20_00L to "$20",
    50_00L to "$50",
    100_00L to "$100",
    200_00L to "$200",
    500_00L to "$500",
    1_000_00L to "$1000",
)

/**
 * The field shows cashAmountText exactly as given, and every edit goes out through
 * onCashAmountChange, so the caller must feed the new text back in or the field will not change. A
 * bill tap reports its cents value; for example, the "$50" button calls onDenominationClick(5000).
 */
@Composable
fun CashPaymentContent(
    cashAmountText: String,
    cashChangeCents: Long,
    onCashAmountChange: (String) -> Unit,
    onDenominationClick: (Long) -> Unit,
    onExactAmountClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SearchBarWithPlaceholder(
            value = cashAmountText,
            onValueChange = onCashAmountChange,
            placeholder = "Monto recibido",
            modifier = Modifier.fillMaxWidth(),
            textStyle = PosTypography.inputTextStyle,
            prefix = { Text("$") },
        )

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Each of the six buttons gets weight 1f, so they share the row width equally after
            // the 6.dp gaps, and each lambda captures its own cents value.
            denominations.forEach { (cents, label) ->
                DenominationButton(
                    label = label,
                    onClick = { onDenominationClick(cents) },
                    modifier = Modifier.weight(1f),
                )
            }
        }

        PosButton(
            text = "Monto exacto",
            onClick = onExactAmountClick,
            modifier = Modifier.fillMaxWidth(),
            style = ButtonStyle.Secondary,
        )

        // Only strictly positive change switches to the success colours; zero and negative values
        // both keep the Steel colours.
        val changeColor = if (cashChangeCents > 0) PosPalette.SuccessText else PosPalette.Steel
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(ThemeShapes.medium)
                .background(changeColor)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val changeTextColor = if (cashChangeCents > 0) PosPalette.SuccessContent else PosPalette.SteelContent
            Text(
                "Cambio",
                color = changeTextColor,
                fontWeight = FontWeight.SemiBold,
                style = PosTypography.labelTextStyle,
            )
            Text(
                formatMoney(cashChangeCents),
                color = changeTextColor,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                style = PosTypography.amountTextStyle,
            )
        }
    }
}

/**
 * Clip comes before background and clickable, so both the fill and the press indication stay
 * inside the rounded shape.
 */
@Composable
private fun DenominationButton(
    label: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Box(
        modifier = modifier
            .height(36.dp)
            .clip(ThemeShapes.medium)
            .background(PosPalette.Steel)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // softWrap off and a single line keep longer labels such as "$1000" from wrapping inside
        // the narrow equal-width cell.
        Text(
            label,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            softWrap = false,
            maxLines = 1,
            style = PosTypography.bodyTextStyle,
        )
    }
}
