package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import com.brarolia.pos.promotion.PromotionService
import com.brarolia.pos.promotion.editor.PromotionStore

// Button showing the selected category; when enabled it opens a dropdown listing the categories.
@Composable
fun renderPickerDialog(
    state: PromotionStore.PromotionFormState,
    list: List<PromotionService.CategoryOption>,
    enabled: Boolean,
    store: PromotionStore
) {
    // Remembered so the open state survives recomposition; it starts closed.
    val showDialog = remember { mutableStateOf(false) }
    Column {
        OutlinedButton(onClick = {
            if (enabled) {
                // When disabled, a click leaves the menu closed; the button still shows the
                // current selection.
                setFlag(showDialog, true)
            }
        }) {
            // A null name shows the placeholder prompt.
            Text(text = state.selectedCategoryName ?: "Selecciona una categoría")
        }
        DropdownMenu(
            expanded = showDialog.value,
            onDismissRequest = { setFlag(showDialog, false) }
        ) {
            renderCategoryButtons(list = list, store = store, showDialog = showDialog)
        }
    }
}

@Composable
private fun renderCategoryButtons(
    list: List<PromotionService.CategoryOption>,
    store: PromotionStore,
    showDialog: MutableState<Boolean>
) {
    // An empty list opens a menu with no items.
    list.forEach { category ->
        DropdownMenuItem(
            text = { Text(text = category.name) },
            onClick = { selectCategory(store = store, category = category, showDialog = showDialog) }
        )
    }
}

// Closes the dropdown and dispatches the chosen category.
private fun selectCategory(
    store: PromotionStore,
    category: PromotionService.CategoryOption,
    showDialog: MutableState<Boolean>
) {
    // The flag is cleared before dispatching, so the menu is already marked closed even if the
    // dispatch throws.
    setFlag(showDialog, false)
    store.dispatch(PromotionStore.PromotionAction.SelectCategory(category.id))
}

private fun setFlag(showDialog: MutableState<Boolean>, value: Boolean) {
    showDialog.value = value
}
