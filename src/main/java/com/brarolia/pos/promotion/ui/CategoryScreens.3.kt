package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.ui.components.EnaroSegmentOption as SegmentOption
import com.brarolia.pos.core.ui.components.SegmentedControl as SelectChipGroup
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.promotion.editor.PromotionStore

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun isFormValid(state: PromotionStore.PromotionFormState): Boolean {
    // Surrounding spaces are trimmed first, so " 15.5 " parses to 15.5. Empty or non-numeric text
    // gives null, and "0" fails the > 0.0 check below.
    val valueNum = state.promotionValue.trim().toDoubleOrNull()
    // Any targetType other than "PRODUCT" is checked against the category selection.
    val itemSelected = if (state.targetType == "PRODUCT") state.selectedProductId != null
                       else state.selectedCategoryId != null
    // Only the id matching targetType counts, so a CATEGORY promotion holding just a
    // selectedProductId is invalid. Both dates need only be non-blank; their content and order are
    // not checked here.
    return state.name.isNotBlank() &&
            valueNum != null && valueNum > 0.0 &&
            itemSelected &&
            state.startDate.isNotBlank() &&
            state.endDate.isNotBlank()
}

// ── Shared Form Sections ──────────────────────────────────────────────────────

@Composable
private fun FormSection(
    title: String,
    modifier: Modifier = Modifier,
    content: @Composable () -> Unit,
) {
    Column(modifier = modifier) {
        Text(
            title,
            style = PosTypography.label.copy(fontWeight = FontWeight.SemiBold),
            color = PosColors.textSecondary,
        )
        Spacer(
            Modifier.height(6.dp)
        )
        content()
    }
}

@Composable
private fun NameField(
    form: PromotionStore.PromotionFormState,
    store: PromotionStore,
    enabled: Boolean,
) {
    PosTextField(
        value = form.name,
        onValueChange = { value ->
            store.dispatch(PromotionStore.PromotionIntent.OnTitleChanged(value))
        },
        modifier = Modifier.fillMaxWidth(),
        label = "Nombre",
        placeholder = "Ej. Bebidas frías mayo",
        enabled = enabled,
    )
}


@Composable
private fun DescriptionField(
    form: PromotionStore.PromotionFormState,
    store: PromotionStore,
    enabled: Boolean,
) {
    PosTextField(
        value = form.description,
        onValueChange = { value ->
            store.dispatch(PromotionStore.PromotionIntent.OnDescriptionChanged(value))
        },
        modifier = Modifier.fillMaxWidth(),
        label = "Descripción (opcional)",
        singleLine = false,
        enabled = enabled,
    )
}

@Composable
private fun DiscountTypeField(
    form: PromotionStore.PromotionFormState,
    store: PromotionStore,
    enabled: Boolean,
) {
    // These values must match the literals compared elsewhere: ValueField tests for "PERCENTAGE".
    val options = listOf(
        SegmentOption(value = "PERCENTAGE", display = "Porcentaje"),
        SegmentOption(value = "FIXED_AMOUNT", display = "Monto fijo")
    )
    SelectChipGroup(
        options = options,
        selected = form.promotionType,
        onSelected = { value ->
            if (enabled) {
                // Taps are dropped while disabled, so the store's type never changes while the
                // form is locked.
                store.dispatch(
                    PromotionStore.PromotionIntent.OnPromotionTypeChanged(value)
                )
            }
        },
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun TargetTypeField(
    form: PromotionStore.PromotionFormState,
    store: PromotionStore,
    enabled: Boolean,
) {
    // "PRODUCT" must match the literal isFormValid uses to choose which selection to require.
    val options = listOf(
        SegmentOption(value = "PRODUCT", display = "Producto"),
        SegmentOption(value = "CATEGORY", display = "Categoría")
    )
    SelectChipGroup(
        options = options,
        selected = form.targetType,
        onSelected = { value ->
            if (enabled) {
                // Taps are dropped while disabled, so the store's target never changes while the
                // form is locked.
                store.dispatch(
                    PromotionStore.PromotionIntent.OnTargetTypeChanged(value)
                )
            }
        },
        modifier = Modifier.fillMaxWidth()
    )
}

@Composable
private fun ValueField(
    form: PromotionStore.PromotionFormState,
    store: PromotionStore,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // Every type other than "PERCENTAGE" is shown as a fixed amount per unit.
    val isPercentage = form.promotionType == "PERCENTAGE"
    // The decimal keyboard only limits what is typed; isFormValid still rejects text that does not
    // parse.
    PosTextField(
        value = form.promotionValue,
        onValueChange = { value ->
            store.dispatch(PromotionStore.PromotionIntent.OnPromotionValueChanged(value))
        },
        modifier = modifier.fillMaxWidth(),
        label = if (isPercentage) "Porcentaje (%)" else "Monto por unidad (\$)",
        // Fixed amounts show a currency prefix, percentages a percent suffix
        leadingIcon = if (isPercentage) null else { { Text("\$") } },
        trailingIcon = if (isPercentage) { { Text("%") } } else null,
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
    )
}
