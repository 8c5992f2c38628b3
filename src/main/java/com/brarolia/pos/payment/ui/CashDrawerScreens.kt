/*
 * Four cash-drawer dialogs built on ShowDialog: entering the opening float, an invitation to turn
 * on drawer tracking, a warning about a drawer left unclosed, and a warning that another cashier
 * owns the open drawer. Each dialog hands every decision back through its callbacks, and its
 * dismiss action calls the same callback as its secondary or only button. Only OpenCashDrawer
 * keeps state: the keypad text. appendIfValid checks that text against AmountRegex, and it is
 * parsed into cents both for the large display and for onOpen.
 */
package com.brarolia.pos.payment.ui

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Calculate
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.LockOpen
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.ActionRow
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.Keypad
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.Severity
import com.brarolia.pos.core.ui.components.ShowDialog
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.toCents
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography

// Up to seven integer digits and at most two decimals.
private val AmountRegex = Regex("^\\d{0,7}(\\.\\d{0,2})?\$")

// Appends the suffix only when the result is still a valid amount.
private fun appendIfValid(current: String, suffix: String): String {
    // A keypress is kept only if the whole new string still matches. For example, "12.34" plus "5"
    // gives "12.345", which has three decimals, so "12.34" is returned and the key is ignored. A
    // second "." after "1.5" is rejected the same way.
    val next = current + suffix
    return if (AmountRegex.matches(next)) next else current
}

/**
 * Holds the typed amount as text rather than as a number, so partial entries such as "12." or "."
 * can exist while the user is typing.
 */
@Composable
fun OpenCashDrawer(cashier: String, amountCents: Long, onOpen: (Long) -> Unit, onCancel: () -> Unit) {
    // remember has no key, so the starting text is built only on first composition, and a later
    // change to amountCents does not reset what was typed.
    var input by remember {
        val initialInput = if (amountCents <= 0L) ""
        else {
            // Turns cents into keypad text. For example, 1250 gives whole 12 and cents 50, so
            // "12.50"; 1205 gives "12.05" because of the padding; 1200 gives just "12". Zero or a
            // negative amount starts from empty text.
            val whole = amountCents / 100L
            val cents = amountCents % 100L
            if (cents == 0L) whole.toString() else "$whole.${cents.toString().padStart(2, '0')}"
        }
        mutableStateOf(initialInput)
    }
    // Recomputed on every recomposition from the current text. Empty text or a lone "." does not
    // parse as a Double, so it counts as 0 cents.
    val openCents: Long = input.toDoubleOrNull()?.let { toCents(it) } ?: 0L
    ShowDialog(
        onDismiss = onCancel,
        title = "Abrir caja",
        icon = Icons.Default.LockOpen,
        severity = Severity.Info
    ) {
        Text(text = "Cajero: %s".format(cashier), color = PosPalette.textSecondary, style = PosTypography.bodySmall)
        Spacer(modifier = Modifier.height(16.dp))
        Text(text = "Fondo inicial", color = PosPalette.textSecondary, fontSize = 12.sp)
        Spacer(modifier = Modifier.height(4.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = "$",
                color = PosPalette.textSecondary,
                style = PosTypography.bodyStrong.copy(fontSize = 22.sp, fontWeight = FontWeight.Normal)
            )
            Spacer(modifier = Modifier.width(4.dp))
            // Shows the parsed cents rather than the raw text, so an unfinished entry like "12."
            // already appears as a formatted amount.
            Text(
                text = formatCents(openCents),
                color = PosPalette.textPrimary,
                style = PosTypography.bodyStrong.copy(fontSize = 32.sp, fontWeight = FontWeight.SemiBold)
            )
        }
        Text(text = "Con cuánto efectivo arrancas la caja (para dar cambio).", color = PosPalette.textSecondary, style = PosTypography.bodySmall)
        Spacer(modifier = Modifier.height(14.dp))
        Keypad(
            onDigit = { input = appendIfValid(input, it) },
            onDecimal = { input = appendIfValid(input, ".") },
            onDelete = { input = input.dropLast(1) },
        )
        Spacer(modifier = Modifier.height(18.dp))
        ActionRow(
            primary = { modifier -> PosButton(text = "Abrir caja", onClick = { onOpen(openCents) }, modifier = modifier) },
            secondary = { modifier -> PosButton(text = "Cancelar", onClick = onCancel, modifier = modifier, style = ButtonStyle.Secondary) },
        )
    }
}

/**
 * Dismissing this dialog counts as choosing "Ahora no", so closing it any way calls onLater.
 */
@Composable
fun CashDrawerIntro(onEnable: () -> Unit, onLater: () -> Unit) {
    ShowDialog(
        onDismiss = onLater,
        title = "Lleva el control de tu caja",
        icon = Icons.Default.Calculate
    ) {
        Text(text = "Por consistencia de tu negocio te recomendamos llevar un corte diario.", color = PosPalette.textPrimary, style = PosTypography.body)
        Spacer(modifier = Modifier.height(10.dp))
        Text(text = "Actívalo para operar con apertura (fondo) y cierre de caja por turno. Si no lo usas, puedes seguir vendiendo normal y activarlo después en Ajustes.", color = PosPalette.textSecondary, style = PosTypography.bodySmall)
        Spacer(modifier = Modifier.height(18.dp))
        ActionRow(
            primary = { modifier -> PosButton(text = "Activar", onClick = onEnable, modifier = modifier) },
            secondary = { modifier -> PosButton(text = "Ahora no", onClick = onLater, modifier = modifier, style = ButtonStyle.Secondary) },
        )
    }
}

/**
 * openedBy is split on "-". Only a string with exactly three parts is reordered, so "x-y-z"
 * becomes "z/y/x", while text with no hyphen, or with two or four parts, is shown unchanged.
 */
@Composable
fun UnclosedDrawerWarning(openedBy: String, onClose: () -> Unit, onExit: () -> Unit) {
    // A year-month-day date is shown as day/month/year; anything else is shown as given.
    val display = openedBy.split("-").let { if (it.size == 3) "${it[2]}/${it[1]}/${it[0]}" else openedBy }
    ShowDialog(
        onDismiss = onExit,
        title = "Caja sin cerrar",
        icon = Icons.Default.Error,
        severity = Severity.Danger
    ) {
        // The plain prefix and the bold value sit side by side in this Row, and the sentence
        // continues in the Text below it.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(text = "Tienes una caja abierta del ", color = PosPalette.textPrimary, style = PosTypography.body)
            Text(text = display, color = PosPalette.textPrimary, style = PosTypography.bodyStrong)
        }
        Text(text = "sin cerrar. Ciérrala para continuar.", color = PosPalette.textPrimary, style = PosTypography.body)
        Spacer(modifier = Modifier.height(18.dp))
        // The primary button label repeats the same reformatted value, so the text and the button
        // always agree.
        ActionRow(
            primary = { modifier -> PosButton(text = "Cerrar caja del %s".format(display), onClick = onClose, modifier = modifier) },
            secondary = { modifier -> PosButton(text = "Salir", onClick = onExit, modifier = modifier, style = ButtonStyle.Secondary) },
        )
    }
}

/**
 * There is no way to go forward here: dismissing the dialog and pressing the only button both call
 * onAccept.
 */
@Composable
fun OtherCashierDrawerWarning(cashier: String, onAccept: () -> Unit) {
    ShowDialog(
        onDismiss = onAccept,
        title = "Caja de otro cajero",
        icon = Icons.Default.Person,
        severity = Severity.Danger
    ) {
        // The cashier name is inserted as given, with no reformatting.
        Text(text = "La caja está abierta a nombre de %s. Debe cerrar su turno antes de cambiar de cajero.".format(cashier), color = PosPalette.textPrimary, style = PosTypography.body)
        Spacer(modifier = Modifier.height(18.dp))
        PosButton(text = "Entendido", onClick = onAccept, modifier = Modifier.fillMaxWidth(), style = ButtonStyle.Primary)
    }
}
