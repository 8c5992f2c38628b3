package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.inventory.ProductLite
import com.brarolia.pos.promotion.editor.PromotionStore
import com.brarolia.pos.promotion.editor.PromotionStore.PromotionFormState

/**
 * Contenido del formulario de captura / edición de promoción.
 *
 * Contiene:
 * · Nombre y descripción.
 * · Tipo de descuento (PERCENTAGE / FIXED_AMOUNT) y su valor.
 * · Alcance (producto / categoría): buscador de productos si scope = PRODUCT,
 *   selector de la lista recibida en otro caso.
 * · Fechas de inicio y fin.
 * · Botones de acción: nueva → Guardar borrador + Publicar; en edición → Guardar.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun PromotionForm(
    state: PromotionFormState,
    store: PromotionStore,
    items: List<ProductLite>,
) {
    // A locked promotion keeps every field visible but disabled and hides the save actions.
    // "Cerrar" is always shown.
    val readOnly = state.isLocked
    // The whole form scrolls vertically, so any nested vertical scroller inside it needs a bounded
    // height.
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            text = if (state.isEditing) "Editar promoción" else "Nueva promoción",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(12.dp))

        // This notice is the only visible explanation of why the inputs below are disabled.
        if (readOnly) {
            Text(
                text = "Esta promoción ya no se puede editar.",
                color = PosPalette.TextSecondary,
            )
            Spacer(Modifier.height(12.dp))
        }

        PosTextField(
            value = state.name,
            onValueChange = { store.onNameChange(it) },
            modifier = Modifier.fillMaxWidth(),
            label = "Nombre",
            enabled = !readOnly,
        )
        Spacer(Modifier.height(8.dp))
        PosTextField(
            value = state.description,
            onValueChange = { store.onDescriptionChange(it) },
            modifier = Modifier.fillMaxWidth(),
            label = "Descripción (opcional)",
            singleLine = false,
            enabled = !readOnly,
        )
        Spacer(Modifier.height(12.dp))

        Text(
            text = "Tipo de descuento",
            color = PosPalette.TextSecondary,
            fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The chip is selected only on an exact string match. If discountType holds any other
            // value, neither chip appears selected.
            FilterChip(
                selected = state.discountType == "PERCENTAGE",
                onClick = { store.onDiscountTypeChange("PERCENTAGE") },
                label = { Text("Porcentaje") },
                enabled = !readOnly,
            )
            FilterChip(
                selected = state.discountType == "FIXED_AMOUNT",
                onClick = { store.onDiscountTypeChange("FIXED_AMOUNT") },
                label = { Text("Monto fijo") },
                enabled = !readOnly,
            )
        }
        Spacer(Modifier.height(8.dp))

        // The label reads "Porcentaje" only for "PERCENTAGE". Any other type, including an
        // unrecognised one, shows the per-unit amount label.
        PosTextField(
            value = state.value,
            onValueChange = { store.onValueChange(it) },
            modifier = Modifier.fillMaxWidth(),
            label = if (state.discountType == "PERCENTAGE") "Porcentaje (%)" else "Monto por unidad (\$)",
            enabled = !readOnly,
        )
        Spacer(Modifier.height(12.dp))

        Text(
            text = "Alcance",
            color = PosPalette.TextSecondary,
            fontSize = 12.sp,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = state.scope == "PRODUCT",
                onClick = { store.onScopeChange("PRODUCT") },
                label = { Text("Producto") },
                enabled = !readOnly,
            )
            FilterChip(
                selected = state.scope == "CATEGORY",
                onClick = { store.onScopeChange("CATEGORY") },
                label = { Text("Categoría") },
                enabled = !readOnly,
            )
        }
        Spacer(Modifier.height(8.dp))

        // Scope is matched against literal strings. Anything other than "PRODUCT", including
        // "CATEGORY" or an unknown value, falls through to the picker branch.
        if (state.scope == "PRODUCT") {
            PosTextField(
                value = state.productQuery,
                onValueChange = { store.onProductQueryChange(it) },
                modifier = Modifier.fillMaxWidth(),
                label = "Buscar producto",
                enabled = !readOnly,
            )

            // Resultados de la búsqueda mientras no haya un producto elegido
            if (state.selectedProductId == null && state.productResults.isNotEmpty()) {
                // The 160.dp height cap is what lets this list scroll inside the outer vertical
                // scroll. Without a maximum height, a nested scroller in the same direction gets
                // unbounded constraints, and Compose fails at layout.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Tapping a row hands the whole product to the store. Once the store sets
                    // selectedProductId, this list hides and the "Seleccionado" line shows
                    // instead.
                    state.productResults.forEach { product ->
                        Text(
                            text = "${product.name}  ·  ${product.sku}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { store.onProductSelected(product) }
                                .padding(vertical = 8.dp, horizontal = 4.dp),
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            if (state.selectedProductId != null) {
                Text(
                    text = "Seleccionado: ${state.selectedProductName}",
                    color = PosPalette.Primary,
                    fontSize = 12.sp,
                )
            }
        } else {
            // The picker receives the enabled flag, so it respects the locked state like the other
            // inputs.
            renderPickerDialog(state, items, !readOnly, store)
        }
        Spacer(Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Dates are free text. The AAAA-MM-DD format appears only in the label, and this
            // screen does not check it.
            PosTextField(
                value = state.startDate,
                onValueChange = { store.onStartDateChange(it) },
                modifier = Modifier.weight(1f),
                label = "Inicio (AAAA-MM-DD)",
                enabled = !readOnly,
            )
            PosTextField(
                value = state.endDate,
                onValueChange = { store.onEndDateChange(it) },
                modifier = Modifier.weight(1f),
                label = "Fin (AAAA-MM-DD)",
                enabled = !readOnly,
            )
        }
        Spacer(Modifier.height(8.dp))

        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The extra fields get the same enabled flag, so locking also disables them.
            PromotionFieldsForm(state, store, !readOnly)
        }
        Spacer(Modifier.height(12.dp))

        showPromotionPreview(state)

        // Error global de guardado
        state.error?.let {
            // The save error appears after the preview and just above the action buttons. It shows
            // only while state.error is non-null.
            Spacer(Modifier.height(8.dp))
            Text(
                text = it,
                color = PosPalette.Danger,
                fontSize = 12.sp,
            )
        }

        Spacer(Modifier.height(16.dp))

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            PosButton(
                text = "Cerrar",
                onClick = { store.dismissEditor() },
                style = ButtonStyle.Ghost,
            )
            // In read-only mode, only "Cerrar" remains in this row.
            if (!readOnly) {
                // Nueva: guardar borrador o publicar; en edición: solo guardar
                if (!state.isEditing) {
                    // "Guardar borrador" is disabled while state.isSaving is true. "Publicar" and
                    // "Guardar" receive no enabled argument here.
                    PosButton(
                        text = "Guardar borrador",
                        onClick = { store.saveDraft() },
                        style = ButtonStyle.Secondary,
                        enabled = !state.isSaving,
                    )
                    PosButton(
                        text = "Publicar",
                        onClick = { store.publish() },
                    )
                } else {
                    PosButton(
                        text = "Guardar",
                        onClick = { store.save() },
                    )
                }
            }
        }
    }
}
