/*
 * Row composables for a printer settings screen: radio-style option rows, one row per discovered
 * printer, and a checkbox row. Each is stateless. The caller owns the selected or checked value
 * and gets taps through the lambdas, so a row changes only when the caller recomposes it with new
 * state. Printer rows also show the connection type and a hint taken from the printer's category.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.selection.selectable
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import com.brarolia.pos.shared.api.dto.PrinterType
import com.brarolia.pos.printing.DiscoveredPrinter
import com.brarolia.pos.printing.PrinterCategory

// Radio option row: the whole row is selectable, the radio button only mirrors the state.
@Composable
internal fun BottomButton(
    label: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.selectable(
            selected = enabled,
            role = Role.RadioButton,
            onClick = onClick,
        ),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = enabled, onClick = null)
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * One discovered printer. The connecting flag drives the selected look, and a tap anywhere on the
 * top row calls onUse.
 */
@Composable
internal fun PrinterRow(
    printer: DiscoveredPrinter,
    connecting: Boolean,
    onUse: () -> Unit,
) {
    // Any type other than PrinterType.USB gets the "Red" label, so such a printer shows as "label
    // (Red)".
    val connection = if (printer.type == PrinterType.USB) "USB" else "Red"
    Column {
        Row(
            modifier = Modifier.selectable(
                selected = connecting,
                role = Role.RadioButton,
                onClick = onUse,
            ),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            RadioButton(selected = connecting, onClick = null)
            Text(
                text = "${printer.label} ($connection)",
                style = MaterialTheme.typography.bodyMedium,
            )
            // Only THERMAL printers get the inline confirmation mark.
            if (printer.kind == PrinterCategory.THERMAL) {
                Spacer(Modifier.width(6.dp))
                Text(
                    text = "\u00b7 de tickets \u2713",
                    color = MaterialTheme.colorScheme.primary,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        // The warning sits below the selectable row, outside it, so tapping it does not call
        // onUse. Categories other than THERMAL and NON_THERMAL show neither hint.
        if (printer.kind == PrinterCategory.NON_THERMAL) {
            Text(
                text = "\u26a0 Parece impresora de hojas, no de tickets",
                modifier = Modifier.padding(start = 32.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
internal fun ToggleRow(
    label: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    // Unlike the radio rows, only the checkbox is clickable here. The label text does not trigger
    // onChange.
    Row(
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Checkbox(checked = checked, onCheckedChange = onChange)
        Spacer(Modifier.width(4.dp))
        Text(
            text = label,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}
