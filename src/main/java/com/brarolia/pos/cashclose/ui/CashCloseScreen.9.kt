package com.brarolia.pos.cashclose.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.Keypad as NumericKeypad
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.theme.EnaroPalette as CashTokens
import com.brarolia.pos.core.theme.TextStyles as TypographyKt

/**
 * Form for entering the cash counted in the register: counted and expected amounts,
 * the difference (or a hint while nothing is counted), a numeric keypad and optional notes.
 *
 * Stateless: the counted text and the notes are owned by the caller. Keypad input is
 * ignored while the form is disabled.
 */
@Composable
private fun CashCountInput(
    amountCents: Long,
    countedText: String,
    countedCents: Long?,
    diffCents: Long?,
    notesText: String,
    enabled: Boolean,
    onCountedChange: (String) -> Unit,
    onReviewClick: () -> Unit,
    onClear: () -> Unit,
    onNotesChange: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // The caller's modifier applies only to the outer column.
    Column(modifier) {
        // Esperado + contado
        labeledValue(countedText, amountCents, countedCents)
        Spacer(Modifier.height(12.dp))
        // Diferencia, o indicación mientras no hay conteo
        when {
            // Only null means nothing is counted yet, so a difference of zero still shows the
            // badge.
            diffCents != null -> differenceBadge(diffCents)
            else -> Text(
                text = "Captura el efectivo físico para calcular la diferencia",
                modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
                color = CashTokens.muted,
                style = TypographyKt.helperText,
            )
        }

        Spacer(Modifier.height(14.dp))

        // Teclado numérico, atenuado cuando el formulario está deshabilitado
        Box(
            modifier = Modifier.alpha(if (enabled) 1f else 0.5f)
        ) {
            // Dimming with alpha does not block taps, so each callback checks enabled itself.
            // Without these checks a disabled keypad would still edit, clear or submit the count.
            // Each key is forwarded as-is, leaving the caller to build countedText.
            NumericKeypad(
                onKey = { key -> if (enabled) onCountedChange(key) },
                onConfirm = { if (enabled) onReviewClick() },
                onClear = { if (enabled) onClear() },
            )
        }

        // The notes field follows the same enabled flag, so notes lock together with the keypad.
        // It never shows an error state.
        Spacer(Modifier.height(16.dp))

        // Notas (opcional)
        PosTextField(
            notesText,
            onNotesChange,
            Modifier.fillMaxWidth(),
            "Observaciones (opcional)",
            isError = false,
            enabled = enabled,
        )
    }
}
