/*
 * Shows a Compose dialog that takes a weight in kilograms for a pending weighed product. Every
 * keystroke passes through a regex filter, so the text state only ever holds a numeric prefix. On
 * each recomposition the text is parsed into weight, isValid and total. The confirm button, the
 * field's error state, the helper text and the total panel all read those three derived values
 * rather than keeping state of their own.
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
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.cart.PendingWeightProduct
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.core.theme.TextStyles.getButtonTextStyle
import com.brarolia.pos.core.theme.TextStyles.getCaptionTextStyle
import com.brarolia.pos.core.theme.TextStyles.getLabelTextStyle
import com.brarolia.pos.core.theme.TextStyles.getOverlineTextStyle
import com.brarolia.pos.core.theme.TextStyles.getSubtitleTextStyle
import com.brarolia.pos.core.ui.components.ActionRow
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField as SearchBar

/**
 * Both digit groups may be empty, so "", ".", ".5" and "2." all match. Longer input such as "1234"
 * or "2.5678" fails, which keeps any typed value at or below 999.999.
 */
private val weightRegex = Regex("^\\d{0,3}(\\.\\d{0,3})?$") // acepta "", "2", "2.", "2.5"

/**
 * Diálogo donde el cajero captura el peso de un producto Pesable.
 * - Valida formato: enteros y decimales parciales ("2.", "2.5" son válidos mientras se escribe).
 * - Acota a un máximo de 3 dígitos en entero y 3 en fracción (0 a 999.999).
 * - El botón "Confirmar" queda deshabilitado si el peso es vacío, cero o no numérico;
 *   el campo muestra error si tiene texto que no es un peso válido.
 * - Muestra el precio por kg y un total estimado para el cajero.
 * Al confirmar llama a [onConfirm] con un Double.
 */
@Composable
fun weightEntry(
    product: PendingWeightProduct,
    onConfirm: (Double) -> Unit,
    onCancel: () -> Unit,
) {
    // This text is the only mutable state in the dialog, and remember keeps it only while this
    // composition is alive.
    var weightText by remember { mutableStateOf("") }
    // The value is null for "" and "." because neither parses. "2." parses to 2.0 and ".5" to 0.5,
    // so those partial entries can already be confirmed.
    val weight = weightText.toDoubleOrNull()
    // The regex already caps input at 999.999, so the upper check only keeps the rule in line with
    // the helper text. "0" or "0.000" parse to 0.0 and fail here, which disables the button and
    // flags the field.
    val isValid = weight != null && weight > 0.0 && weight <= 999.999
    // The total needs a positive weight and a known price but does not check the upper bound. For
    // example, 2.5 kg at a base price of 80.0 gives 200.0.
    val total = if (weight != null && weight > 0.0 && product.basePrice != null) {
        weight * product.basePrice
    } else {
        null
    }

    // Dismissing the dialog from outside runs the same callback as Cancelar. Confirmar re-checks
    // that weight is not null even though isValid already disables it for a null weight.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = {
            ActionRow(
                primary = { modifier ->
                    PosButton(
                        text = "Confirmar",
                        onClick = { if (weight != null) onConfirm(weight) },
                        enabled = isValid,
                        modifier = modifier,
                    )
                },
                secondary = { modifier ->
                    PosButton(
                        text = "Cancelar",
                        onClick = onCancel,
                        modifier = modifier,
                        style = ButtonStyle.Ghost,
                    )
                },
            )
        },
        title = {
            Text(text = "Ingresar peso")
        },
        text = {
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    text = product.productName,
                    style = getCaptionTextStyle(),
                )

                // If the product has no base price, the price row is omitted and total stays null,
                // so the panel shows a dash.
                if (product.basePrice != null) {
                    Spacer(Modifier.height(3.dp))
                    Row(
                        horizontalArrangement = Arrangement.Start,
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            text = "Precio ",
                            style = getLabelTextStyle(),
                            color = EnaroPalette.steel,
                        )
                        // Inside "$${...}" the first dollar sign is a literal character and the
                        // second opens the template, so the formatted price carries a leading
                        // dollar sign.
                        Text(
                            text = "$${MoneyFormatter.formatTwoDecimals(product.basePrice)}",
                            style = getButtonTextStyle(),
                            color = EnaroPalette.steel,
                        )
                        Text(
                            text = "/kg",
                            style = getLabelTextStyle(),
                            color = EnaroPalette.steel,
                        )
                    }
                }

                Spacer(Modifier.height(16.dp))

                // A change that fails the regex, including a paste, is dropped whole, and the
                // field keeps its previous text instead of being trimmed.
                SearchBar(
                    value = weightText,
                    onValueChange = { input ->
                        // Acepta la entrada mientras siga siendo un prefijo numérico válido.
                        if (input.isEmpty() || weightRegex.matches(input)) weightText = input
                    },
                    label = "Peso (kg)",
                    isError = weightText.isNotEmpty() && !isValid,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                    textStyle = getSubtitleTextStyle(),
                    supportingText = {
                        Text(
                            text = if (weightText.isNotEmpty() && !isValid) {
                                "Ingresa un peso v\u00e1lido (0.001 a 999.999 kg)"
                            } else {
                                "Entre 0.001 y 999.999 kg"
                            }
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                )

                // This spacing separates the input field from the total panel.
                Spacer(Modifier.height(16.dp))

                // The total panel spreads its label and amount to opposite ends inside a rounded,
                // tinted box.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(ThemeShapes.shapes.avatarSize)
                        .background(EnaroPalette.ice)
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = "Total estimado",
                        style = getCaptionTextStyle(),
                        color = EnaroPalette.steel,
                    )
                    // The amount falls back to an em dash in steel while total is null, which
                    // happens for empty, ".", zero or unpriced input. It switches to the primary
                    // color only when a total exists.
                    Text(
                        text = if (total != null) {
                            "$${MoneyFormatter.formatTwoDecimals(total)}"
                        } else {
                            "\u2014"
                        },
                        style = getOverlineTextStyle(),
                        color = if (total != null) EnaroPalette.primary else EnaroPalette.steel,
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        },
    )
}
