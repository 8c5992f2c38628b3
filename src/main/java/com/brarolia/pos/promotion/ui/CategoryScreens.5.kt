package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.DualButton as PosButtonPair
import com.brarolia.pos.core.ui.components.PosButton as PosPrimaryButton
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.promotion.PromotionService.CategoryOption
import com.brarolia.pos.promotion.editor.PromotionStore
import com.brarolia.pos.shared.api.pricing.PromotionEngine

@Composable
private fun DiscountPreview(form: PromotionStore.PromotionFormState) {
    // Blank or non-numeric input parses to null, and zero or negative values are treated the same
    // way, so the placeholder text is shown instead of a preview.
    val value = form.discountValue.trim().toDoubleOrNull()
    // Preview against a sample line of 10000 cents, quantity 1.
    val preview = if (value != null && value > 0.0) {
        // The type string goes through DiscountType.valueOf, which throws IllegalArgumentException
        // unless it matches a constant name exactly. The candidate always uses PRODUCT scope and
        // priority 0, so the preview ignores the chosen target type and any discount cap.
        PromotionEngine.evaluateLine(
            10000L,
            10000L,
            1.0,
            listOf(
                PromotionEngine.PromotionCandidate(
                    "preview",
                    "preview",
                    PromotionEngine.DiscountType.valueOf(form.discountType),
                    value,
                    0,
                    PromotionEngine.PromotionScope.PRODUCT,
                ),
            ),
        )
    } else {
        null
    }
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(8.dp))
            .background(PosPalette.surfaceMuted)
            .padding(12.dp),
    ) {
        if (preview == null) {
            Text(
                text = "Ingresa un valor para ver el ejemplo de descuento.",
                color = PosPalette.textMuted,
                fontSize = 12.sp,
            )
        } else {
            // For example, a 15% discount on the 10000-cent sample would show the discounted line
            // total and the saving as the engine computes them.
            Text(
                text = "Ejemplo sobre " + formatMoney(10000L) + ": " +
                    formatMoney(preview.discountedLineTotalCents) + " (ahorro " +
                    formatMoney(preview.discountCents) + ")",
                color = PosPalette.accent,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

@Composable
private fun ColumnScope.PromotionFormFields(
    form: PromotionStore.PromotionFormState,
    store: PromotionStore,
    enabled: Boolean,
    targets: List<CategoryOption>,
    selectorOpen: MutableState<Boolean>,
) {
    // The banner only informs the user. Fields are disabled through the enabled flag passed in.
    if (form.isLocked) {
        WarningBanner("Esta promoción ya no se puede editar.")
    }
    form.errorMessage?.let { ErrorBanner(it) }
    NameField(form, store, enabled)
    DescriptionField(form, store, enabled)
    FormSection("Tipo de descuento") {
        DiscountTypeField(form, store, enabled)
    }
    DiscountValueField(form, store, enabled)
    FormSection("Alcance") {
        TargetTypeField(form, store, enabled)
    }
    // Any target type other than "CATEGORY" is labelled as a product.
    FormSection(if (form.targetType == "CATEGORY") "Categoría" else "Producto") {
        // Opening the picker only flips the caller-owned flag, and the caller decides what to
        // show.
        TargetSelector(form, targets, store, enabled, { selectorOpen.value = true })
    }
    DateField(
        label = "Inicio",
        value = form.startsAt,
        onValueChange = { store.dispatch(PromotionStore.PromotionAction.StartChanged(it)) },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    )
    DateField(
        label = "Fin",
        value = form.endsAt,
        onValueChange = { store.dispatch(PromotionStore.PromotionAction.EndChanged(it)) },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    )
    FormSection("Prioridad") {
        NumberStepper(
            value = form.priority,
            onValueChange = { store.dispatch(PromotionStore.PromotionAction.PriorityChanged(it)) },
            enabled = enabled,
        )
    }
    // The raw text goes to the store unparsed, and validation happens there.
    PosTextField(
        value = form.usageLimit,
        onValueChange = { store.dispatch(PromotionStore.PromotionAction.UsageLimitChanged(it)) },
        modifier = Modifier.fillMaxWidth(),
        label = "Tope de usos (opcional)",
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    PosTextField(
        value = form.discountCapCents,
        onValueChange = { store.dispatch(PromotionStore.PromotionAction.DiscountCapChanged(it)) },
        modifier = Modifier.fillMaxWidth(),
        label = "Tope de descuento $ (opcional)",
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
    DiscountPreview(form)
}

@Composable
private fun SaveActions(
    form: PromotionStore.PromotionFormState,
    store: PromotionStore,
    enabled: Boolean,
) {
    // When editing, only Save(false) is dispatched, so the publish-or-draft choice is offered only
    // for new promotions.
    if (form.isEditing) {
        PosPrimaryButton(
            text = "Guardar",
            onClick = { store.dispatch(PromotionStore.PromotionAction.Save(false)) },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        )
    } else {
        // New promotions are either published right away or kept as a draft.
        PosButtonPair(
            primaryText = "Publicar",
            onPrimaryClick = { store.dispatch(PromotionStore.PromotionAction.Save(true)) },
            secondaryText = "Borrador",
            onSecondaryClick = { store.dispatch(PromotionStore.PromotionAction.Save(false)) },
            primaryEnabled = enabled,
            secondaryEnabled = enabled,
        )
    }
}
