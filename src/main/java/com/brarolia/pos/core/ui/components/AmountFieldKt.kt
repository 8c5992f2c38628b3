/*
 * Renders a quantity stepper with a minus button, a text field for typing an exact amount, and a
 * plus button. The caller owns the numeric value: every change goes out through onValueChange,
 * rounded to thousandths, and only shows up once the caller passes the new value back in. The
 * typed text is kept as separate local state, which is resynced whenever the incoming value
 * changes.
 */
package com.brarolia.pos.core.ui.components

import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes
import kotlin.math.max
import kotlin.math.round

/**
 * Control -/+ para capturar cantidades, con un campo de texto para teclear un
 * valor exacto.
 *
 * El botón de disminuir sólo se habilita si la cantidad actual es mayor que
 * [min] y nunca baja de [min]; el de aumentar suma [step]. Los valores se
 * redondean a milésimas.
 */
@Composable
fun AmountField(
    value: Double,
    onValueChange: (Double) -> Unit,
    modifier: Modifier = Modifier,
    step: Double = 1.0,
    min: Double = 1.0,
    enabled: Boolean = true,
    label: String = "",
) {
    // The remember has no key, so the text is formatted from the first value only; later changes
    // reach it only through the LaunchedEffect below.
    var text by remember {
        mutableStateOf(MoneyFormatter.formatCompact(value))
    }
    // Sincroniza el texto cuando el valor cambia desde fuera del campo.
    LaunchedEffect(value) {
        // Text that already parses to the new value is left exactly as typed. For example, if
        // "2.3456" was sent as 2.346, it parses to 2.3456, which differs, so the field is
        // rewritten with 2.346. Empty or invalid text parses to null and is also rewritten, but
        // only when the value changes.
        if (parseAmount(text) != value) {
            text = MoneyFormatter.formatCompact(value)
        }
    }
    Row(
        modifier = modifier
            .clip(ThemeShapes.medium)
            .border(1.dp, PosPalette.outline, ThemeShapes.medium),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The decrement is clamped to min by max. With step 1 and min 1, a value of 1.5 goes to 1
        // rather than 0.5, and the button is then disabled.
        val canDecrement = enabled && value > min
        IconButton(
            onClick = { onValueChange(max(min, value - step).roundToThousandth()) },
            modifier = Modifier.size(40.dp),
            enabled = canDecrement,
        ) {
            // Trimming removes the trailing space left when label is empty.
            Icon(
                Icons.Default.Remove,
                contentDescription = "Disminuir cantidad $label".trim(),
                modifier = Modifier.size(20.dp),
                tint = PosPalette.primary,
            )
        }
        // The field shows the local text, so it can hold input that was never reported, such as
        // "0", "-2" or "abc".
        BasicTextField(
            value = text,
            onValueChange = { input ->
                text = input
                val typed = parseAmount(input)
                if (typed != null && typed >= min) {
                    // Input below min, zero, negative or unparseable is not reported, so the
                    // caller's value stays as it was while the field keeps the typed text.
                    onValueChange(typed.roundToThousandth())
                }
            },
            modifier = Modifier.width(52.dp).padding(horizontal = 4.dp),
            enabled = enabled,
            readOnly = false,
            textStyle = PosTypography.titleSmall.copy(
                color = PosPalette.onSurface,
                fontWeight = FontWeight.SemiBold,
                textAlign = TextAlign.Center,
            ),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
            singleLine = true,
            cursorBrush = SolidColor(PosPalette.primary),
        )
        // Increment has no upper bound and depends only on enabled.
        IconButton(
            onClick = { onValueChange((value + step).roundToThousandth()) },
            modifier = Modifier.size(40.dp),
            enabled = enabled,
        ) {
            Icon(
                Icons.Default.Add,
                contentDescription = "Aumentar cantidad $label".trim(),
                modifier = Modifier.size(20.dp),
                tint = PosPalette.primary,
            )
        }
    }
}

/** Convierte el texto ingresado (acepta coma decimal) a un monto mayor a cero, o regresa `null`. */
fun parseAmount(s: String): Double? = s.trim().replace(',', '.').toDoubleOrNull()?.takeIf { it > 0 }

/**
 * Example: 0.1 + 0.2 = 0.30000000000000004, which becomes 300.00000000000006 and rounds to 300,
 * giving 0.3. kotlin.math.round sends ties to the even integer.
 */
private fun Double.roundToThousandth(): Double = round(this * 1000.0) / 1000.0
