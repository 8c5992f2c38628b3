package com.brarolia.pos.promotion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.promotion.CategoryOption
import com.brarolia.pos.promotion.editor.PromotionFormState
import com.brarolia.pos.promotion.editor.PromotionStore

// Shows the promotion editor in a dialog that is not limited to the platform's default width.
@Composable
fun PromotionSheet(
    formState: PromotionFormState,
    options: List<CategoryOption>,
    store: PromotionStore,
) {
    // Dismissing the dialog clears the store's selection.
    Dialog(
        onDismissRequest = { clearSelection(store) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        renderBodyFrame(
            formState = formState,
            options = options,
            store = store,
        )
    }
}

// Picks the editor layout that fits the current window size class.
@Composable
fun PromotionContent(
    formState: PromotionFormState,
    options: List<CategoryOption>,
    store: PromotionStore,
) {
    val windowSizeClass = LocalWindowSizeClass.current
    // Compact is checked before expanded; any other size class, including medium, gets the picker
    // sheet layout.
    when {
        windowSizeClass.isCompact -> {
            PromotionForm(
                formState = formState,
                options = options,
                store = store,
            )
        }

        windowSizeClass.isExpanded -> {
            EditorContent(
                formState = formState,
                options = options,
                store = store,
            )
        }

        else -> {
            renderPickerSheet(
                formState = formState,
                options = options,
                store = store,
            )
        }
    }
}

@Composable
private fun PromotionForm(
    formState: PromotionFormState,
    options: List<CategoryOption>,
    store: PromotionStore,
) {
    // Remembered across recompositions and starts closed; the dialog's own callback closes it
    // again.
    val dialogFlag = remember { mutableStateOf(false) }
    // Fields are editable only when the form is not named, and a named form is passed through as
    // inactive.
    val isActive = !formState.isNamed
    // Accept stays disabled while a save is in progress or the form fails validation.
    val acceptEnabled = !formState.isSaving && isFormValid(formState)
    val title = when {
        // A blank name falls back to the generic title rather than showing an empty header.
        formState.isNamed -> formState.name.ifBlank { "Promoción" }
        formState.isEditing -> "Editar promoción"
        else -> "Nueva promoción"
    }
    PromotionSection(
        title,
        { resetValidation(store) },
        requireExpanded = formState.isNamed,
        footer = if (formState.isNamed) {
            // A named form gets no footer, so it shows no save actions.
            null
        } else {
            @Composable { renderSaveActions(formState, store, acceptEnabled) }
        },
    ) { p ->
        renderEditorForm(formState, store, isActive, options, dialogFlag, p)
    }

    if (isDialogOpen(dialogFlag)) {
        renderFieldsUpdateFor(formState, store) { hideDialog(dialogFlag) }
    }
}
