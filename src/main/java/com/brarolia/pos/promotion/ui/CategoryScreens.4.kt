package com.brarolia.pos.promotion.ui

import androidx.compose.c.a.b.J
import androidx.compose.c.a.b.L
import androidx.compose.c.a.b.ao
import androidx.compose.c.a.b.l
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.c
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.Dialog as PromotionSheet
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.promotion.PromotionService
import com.brarolia.pos.promotion.editor.PromotionStore
import com.brarolia.pos.promotion.editor.PromotionStore.PromotionFormState

// Shows the chosen product or category, or a prompt to pick one.
@Composable
private fun renderSelector(
    formState: PromotionFormState,
    categories: List<PromotionService.CategoryOption>,
    store: PromotionStore,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Any targetType other than "PRODUCT" falls through to the category picker below.
    if (formState.targetType == "PRODUCT") {
        if (formState.productId != null) {
            val categoryLabel = formState.productName ?: "Producto"
            // A chosen product hands the tap to the caller's onClick. The category branch instead
            // opens its own menu.
            InfoRow(
                leadingIcon = J.a(Icons.Default),
                title = categoryLabel,
                value = "Producto",
                enabled = enabled,
                onClick = onClick,
            )
        } else {
            renderLabeledButton(
                text = "Buscar producto…",
                enabled = enabled,
                icon = ao.a(Icons.Default),
                onClick = onClick,
            )
        }
    } else {
        // Remembered inside this branch only, so switching target type to product and back resets
        // the menu to closed.
        var pickerOpen by remember { mutableStateOf(false) }

        // The Box anchors the DropdownMenu to the selector, so the menu opens at the field.
        Box {
            if (formState.categoryId != null) {
                InfoRow(
                    leadingIcon = l.a(Icons.Default),
                    title = formState.categoryName ?: "Categoría",
                    value = "Categoría",
                    enabled = enabled,
                    onClick = { if (enabled) pickerOpen = true },
                )
            } else {
                renderLabeledButton(
                    text = "Selecciona una categoría",
                    enabled = enabled,
                    icon = L.a(Icons.Default),
                    onClick = { if (enabled) pickerOpen = true },
                )
            }

            DropdownMenu(
                expanded = pickerOpen,
                onDismissRequest = { pickerOpen = false },
            ) {
                // The closing callback is passed down so the list can shut the menu.
                ItemList(categories, store, onDismiss = { pickerOpen = false })
            }
        }
    }
}

@Composable
private fun renderLabeledButton(
    text: String,
    enabled: Boolean,
    icon: ImageVector,
    onClick: () -> Unit,
) {
    // Clip comes before border and background so both follow the rounded shape. Clickable comes
    // before padding so the whole padded row takes the tap.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(PosShapes.medium)
            .border(1.dp, PosColors.Border, PosShapes.medium)
            .background(PosColors.FieldBackground)
            .clickable(
                enabled = enabled,
                onClick = onClick,
            )
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = text,
            modifier = Modifier.weight(1f),
            color = PosColors.TextPrimary,
            style = PosTypography.body,
        )
        Icon(
            imageVector = icon,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = PosColors.TextPrimary,
        )
    }
}

@Composable
private fun renderPickerSheet(
    formState: PromotionFormState,
    categories: List<PromotionService.CategoryOption>,
    store: PromotionStore,
) {
    // Height is 55% of the available space, capped at 720dp. A 1000dp space gives 550dp, and a
    // 2000dp space gives 1100dp, which is cut to 720dp.
    PromotionSheet(
        modifier = Modifier
            .fillMaxHeight(0.55f)
            .heightIn(max = 720.dp),
    ) {
        PromotionForm(formState = formState, store = store, categories = categories)
    }
}

@Composable
private fun renderPickerDialog(
    formState: PromotionFormState,
    categories: List<PromotionService.CategoryOption>,
    enabled: Boolean,
    store: PromotionStore,
) {
    var showDialog by remember { mutableStateOf(false) }

    Box {
        c(
            onClick = { if (enabled) showDialog = true },
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
        ) {
            renderSelectPrompt(formState)
        }
        DropdownMenu(
            expanded = showDialog,
            onDismissRequest = { showDialog = false },
        ) {
            renderFilteredCategoryList(categories, store, onDismiss = { showDialog = false })
        }
    }
}
