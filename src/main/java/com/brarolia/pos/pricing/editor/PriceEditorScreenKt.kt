package com.brarolia.pos.pricing.editor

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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ActionRow
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField as SearchBarWithPlaceholder
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.theme.ThemeShapes
import com.brarolia.pos.category.BelowCostValidator
import com.brarolia.pos.category.PriceFixRequest
import com.brarolia.pos.category.TierBelowCost

/**
 * Diálogo para corregir los precios que quedaron por debajo del costo.
 * Muestra un campo por cada tier de [PriceFixRequest.offenders] y entrega a
 * [onSave] el precio tecleado por tierId. Guardar solo se habilita cuando
 * todos los campos tienen un precio que no queda por debajo del costo;
 * [saving] deshabilita los campos y los botones mientras se guarda.
 */
@Composable
internal fun PriceEditorContent(
    request: PriceFixRequest,
    title: String,
    saveText: String,
    saving: Boolean,
    onSave: (Map<String, Double>) -> Unit,
    onCancel: () -> Unit
) {
    // Texto de cada campo por tierId, con el precio actual como valor inicial.
    val inputs = remember(request) {
        // Keyed on request, so a new request discards whatever was typed and refills every field
        // from the offenders' current prices.
        mutableStateOf(request.offenders.associate { it.tier.id to MoneyFormatter.formatCentsTrimmed(it.priceCents) })
    }
    // Recomputed on every recomposition from the raw text; blank or unparseable text maps to null,
    // which both the error state and canSave treat as invalid.
    val parsed: Map<String, Double?> = inputs.value.mapValues { it.value.trim().toDoubleOrNull() }
    // Guardar solo se habilita si cada campo tiene un precio que no queda
    // por debajo del costo.
    val canSave = request.offenders.all { tier ->
        parsed[tier.tier.id]?.let { !BelowCostValidator.isBelowCost(MoneyFormatter.toCents(it), request.costCents) } == true
    }

    AlertDialog(
        // Mientras se guarda, el diálogo no se cierra.
        onDismissRequest = { if (!saving) onCancel() },
        confirmButton = {
            ActionBar(saving, saveText, canSave = canSave, request, parsed, onSave, onCancel)
        },
        title = {},
        text = {
            PriceEditorBody(title, request, parsed, saving, inputs)
        }
    )
}

@Composable
private fun PriceEditorBody(
    title: String,
    request: PriceFixRequest,
    parsed: Map<String, Double?>,
    saving: Boolean,
    inputs: MutableState<Map<String, String>>
) {
    Column {
        Text(
            text = title,
            style = PosTypography.headlineTextStyle.copy(color = PosPalette.Carbon)
        )

        Spacer(Modifier.height(14.dp))
        Row(
            modifier = Modifier.fillMaxWidth()
                .clip(ThemeShapes.medium)
                .background(PosPalette.SurfaceSubtle)
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "Costo por ${request.baseUnit.lowercase()}",
                style = PosTypography.labelTextStyle,
                color = PosPalette.Steel
            )
            Text(
                text = MoneyFormatter.formatCents(request.costCents),
                style = PosTypography.subtitleTextStyle,
                color = PosPalette.Steel,
                fontWeight = FontWeight.SemiBold
            )
        }
        Spacer(Modifier.height(14.dp))

        // One field per offender, in the order of request.offenders.
        for (tier in request.offenders) {
            val current = inputs.value[tier.tier.id].orEmpty()
            val entered = parsed[tier.tier.id]
            // This is the entered price in cents, not the profit; the margin is this value minus
            // costCents. With a cost of 1000 cents and "12.50" typed, it is 1250 and the line
            // shows a gain of 250 cents.
            val profit = entered?.let { MoneyFormatter.toCents(it) }
            // Sin precio válido también cuenta como error.
            val belowCost = profit == null || BelowCostValidator.isBelowCost(profit, request.costCents)
            // Con varios tiers, cada campo se etiqueta con su tier; si no,
            // con la unidad base.
            val label = if (request.multiTier) {
                "Precio (${BelowCostValidator.formatRange(tier.tier)})"
            } else {
                "Precio por ${request.baseUnit.lowercase()}"
            }

            SearchBarWithPlaceholder(
                value = current,
                onValueChange = { input -> updatePriceInput(tier, inputs, input) },
                modifier = Modifier.fillMaxWidth(),
                placeholder = label,
                enabled = !saving,
                isError = belowCost,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                supportingText = {
                    // Con error muestra el mínimo; si no, la ganancia frente
                    // al costo y su porcentaje cuando lo hay.
                    val lineStyle = PosTypography.labelTextStyle
                    if (belowCost) {
                        Text(
                            text = "Debe ser ${MoneyFormatter.formatCents(request.costCents)} o más",
                            style = lineStyle.copy(color = PosPalette.Danger)
                        )
                    } else {
                        // belowCost is true whenever profit is null, so this branch only runs with
                        // a parsed price and the assertion cannot throw.
                        val profitCents = profit!!
                        // When percentChange returns null, no percentage is appended and only the
                        // gain amount is shown.
                        val changeLabel = MoneyFormatter.percentChange(profitCents, request.costCents)?.let { " · ${MoneyFormatter.formatPercent(it)}" }.orEmpty()
                        Text(
                            text = "Ganancia ${MoneyFormatter.formatCents(profitCents - request.costCents)}$changeLabel",
                            style = lineStyle.copy(color = PosPalette.Info)
                        )
                    }
                }
            )
            Spacer(Modifier.height(8.dp))
        }
    }
}

/** Hasta 7 dígitos enteros y, opcionalmente, un punto con hasta 2 decimales. */
private val AMOUNT_REGEX = Regex("""^\d{0,7}(\.\d{0,2})?${'$'}""")

private fun updatePriceInput(tier: TierBelowCost, inputs: MutableState<Map<String, String>>, input: String) {
    // Edits that fail AMOUNT_REGEX are dropped, so the field keeps its previous text: "12.34" and
    // "12." are accepted, "12.345" and "12,5" are not. An empty string is accepted so the field
    // can be cleared, which leaves that tier unparsed and keeps Save disabled.
    if (input.isEmpty() || AMOUNT_REGEX.matches(input)) inputs.value = inputs.value + (tier.tier.id to input)
}

/**
 * Cancel is disabled while saving, matching onDismissRequest, so the dialog cannot be closed
 * mid-save.
 */
@Composable
private fun ActionBar(
    saving: Boolean,
    saveText: String,
    canSave: Boolean,
    request: PriceFixRequest,
    parsed: Map<String, Double?>,
    onSave: (Map<String, Double>) -> Unit,
    onCancel: () -> Unit
) {
    // Values are the typed decimal amounts, not cents. Tiers without a parsed price are skipped,
    // but canSave requires every offender to parse, so an enabled Save yields one entry per
    // offender.
    fun collect(): Map<String, Double> =
        request.offenders.mapNotNull { tier -> parsed[tier.tier.id]?.let { tier.tier.id to it } }
            .toMap()

    ActionRow(
        primary = { modifier ->
            PosButton(
                text = if (saving) "Guardando..." else saveText,
                onClick = { onSave(collect()) },
                modifier = modifier,
                enabled = canSave && !saving
            )
        },
        secondary = { modifier ->
            PosButton(
                text = "Cancelar", onClick = onCancel, modifier = modifier,
                style = ButtonStyle.Ghost, enabled = !saving
            )
        }
    )
}
