/*
 * Implements the point-of-sale promotion editor in Compose as a one-way loop: each screen reads a
 * PromotionFormState and turns every edit, selection and button press into a PromotionAction
 * dispatched to PromotionStore. It never changes the form state itself. PromotionContent picks a
 * layout by window size class: a PosSheet with a footer for compact windows, the full-screen
 * EditorContent for expanded ones, and a height-limited sheet around the scrolling PromotionForm
 * for anything in between. PromotionSheet wraps EditorContent in a full-width dialog. All layouts
 * share isFormValid for enabling save buttons and DiscountPreview for a sample discount computed
 * by PromotionEngine. The only local state is UI flags (product dialog open, category dropdown
 * expanded), held in remembered MutableState and changed through callbacks.
 */
package com.brarolia.pos.promotion.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.promotion.editor.PromotionStore
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.PosTextField as SearchBar
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.promotion.PromotionService
import androidx.compose.foundation.layout.height
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.ui.components.EnaroSegmentOption as SegmentOption
import com.brarolia.pos.core.ui.components.SegmentedControl as SelectChipGroup
import androidx.compose.material.icons.filled.Category
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.Label
import androidx.compose.material.icons.filled.Search
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.material3.DropdownMenu
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import com.brarolia.pos.core.ui.components.Dialog as PosSheet
import com.brarolia.pos.core.theme.ThemeShapes as PosShapes
import com.brarolia.pos.core.ui.components.MessageBanner
import com.brarolia.pos.core.ui.components.Severity
import com.brarolia.pos.core.ui.components.ShowDialog
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import com.brarolia.pos.promotion.editor.PromotionStore.PromotionFormState
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.unit.sp
import com.brarolia.pos.core.ui.components.DualButton as PosButtonPair
import com.brarolia.pos.core.ui.components.PosButton as PosPrimaryButton
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.promotion.PromotionService.CategoryOption
import com.brarolia.pos.shared.api.pricing.PromotionEngine
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import com.brarolia.pos.inventory.ProductLite
import com.brarolia.pos.promotion.editor.PromotionStore.PromotionAction
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton

// Shows the promotion editor in a dialog that is not limited to the platform's default width.
@Composable
fun PromotionSheet(
    formState: PromotionFormState,
    options: List<CategoryOption>,
    store: PromotionStore,
) {
    // PromotionSheet keeps no visibility flag of its own, so the caller decides whether it is
    // composed. A back press or an outside tap only dispatches Reset, and the store's resulting
    // state is what should make the caller stop showing it.
    Dialog(
        onDismissRequest = { store.dispatch(PromotionAction.Reset) },
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        EditorContent(
            state = formState,
            categories = options,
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
    // Reads the window size class from the composition local. A provider above this composable
    // must supply it for the branches below to mean anything.
    val windowSizeClass = LocalWindowSizeClass.current
    // The checks run in order: compact first, then expanded, and every other class (for example a
    // medium-width tablet in portrait) falls through to the height-limited sheet.
    when {
        windowSizeClass.isCompact -> {
            // This call resolves to the three-argument overload taking formState/options/store
            // (the PosSheet with a footer), not the one taking state/store/items.
            PromotionForm(
                formState = formState,
                options = options,
                store = store,
            )
        }

        windowSizeClass.isExpanded -> {
            EditorContent(
                state = formState,
                categories = options,
                store = store,
            )
        }

        else -> {
            // Medium windows get a sheet capped in height whose body is the scrolling
            // PromotionForm, with that form's own buttons at the bottom.
            renderPickerSheet(
                formState = formState,
                categories = options,
                store = store,
            )
        }
    }
}

/**
 * Compact layout: fields go in a PosSheet body and save buttons in its footer. The product search
 * dialog is composed after the sheet whenever dialogFlag is set.
 */
@Composable
private fun PromotionForm(
    formState: PromotionFormState,
    options: List<CategoryOption>,
    store: PromotionStore,
) {
    // Set when the product selector is tapped (passed down as the selector's onClick) and cleared
    // by the dialog's onDismiss. It survives recomposition but is lost if this form leaves
    // composition.
    val dialogFlag = remember { mutableStateOf(false) }
    // Fields are editable only when the form is not locked, and a locked form is passed through as
    // inactive.
    val isActive = !formState.isLocked
    // Saving is blocked both while a save is in flight and while any required field fails
    // isFormValid. For example, a name with an empty end date keeps it false.
    val acceptEnabled = !formState.isSaving && isFormValid(formState)
    // The order of checks matters. A locked promotion shows its own name (or "Promoción" if the
    // name is blank) even when isEditing is also true. Only unlocked forms get the edit/new
    // titles.
    val title = when {
        formState.isLocked -> formState.name.ifBlank { "Promoción" }
        formState.isEditing -> "Editar promoción"
        else -> "Nueva promoción"
    }
    PosSheet(
        onDismiss = { store.dispatch(PromotionAction.Reset) },
        title = title,
        footer = if (formState.isLocked) {
            // A locked form gets no footer, so it shows no save actions.
            null
        } else {
            // The footer is a composable lambda, so SaveActions runs inside the sheet's footer
            // slot and recomposes with acceptEnabled.
            @Composable { SaveActions(formState, store, acceptEnabled) }
        },
    ) {
        PromotionFormFields(formState, store, isActive, options, dialogFlag)
    }

    // The dialog is composed outside the PosSheet, as a sibling, so it layers over the sheet
    // rather than being laid out inside its body.
    if (dialogFlag.value) {
        TargetPickerDialog(formState, store) { dialogFlag.value = false }
    }
}

// Promotion editor: a scrollable form above an action bar that is hidden while the promotion
// is locked. The target picker dialog is shown while dialogOpen is set.
@Composable
private fun EditorContent(
  state: PromotionStore.PromotionFormState,
  categories: List<PromotionService.CategoryOption>,
  store: PromotionStore,
) {
  // Open flag for the product search dialog. BindPromotionActions sets it through the selector's
  // click, and the dialog's onDismiss clears it.
  val dialogOpen: MutableState<Boolean> = remember { mutableStateOf(value = false) }
  val enabled = !state.isLocked
  // Same rule as the compact footer: no save in progress and a form that passes isFormValid.
  val canSave = !state.isSaving && isFormValid(state)

  Column(modifier = Modifier.fillMaxSize().background(PosColors.Surface)) {
    // weight(1f) gives the scrolling fields all height left over after the action bar, so the bar
    // stays pinned at the bottom instead of scrolling away with the form.
    Column(
      modifier = Modifier
        .weight(1f)
        .fillMaxWidth()
        .verticalScroll(rememberScrollState())
        .padding(horizontal = 24.dp, vertical = 20.dp),
      verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
      Text(
        if (state.isEditing) "Editar promoción" else "Nueva promoción",
        color = PosColors.TextPrimary,
        style = PosTypography.headline.copy(fontWeight = FontWeight.SemiBold),
      )
      // The lock banner only informs the user. The fields are actually disabled through enabled,
      // which is derived from the same isLocked flag.
      if (state.isLocked) {
        MessageBanner("Esta promoción ya no se puede editar.", Icons.Default.Lock, severity = Severity.Warning)
      }
      // statusNote and saveError are each shown only when non-null. Both can appear at once, info
      // above danger.
      state.statusNote?.let { MessageBanner(it, Icons.Default.Info, severity = Severity.Info) }
      state.saveError?.let { MessageBanner(it, Icons.Default.Info, severity = Severity.Danger) }
      NameField(state, store, enabled)
      DescriptionField(state, store, enabled)
      Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        FormSection(
          title = "Tipo de descuento",
          modifier = Modifier.weight(1f),
        ) { DiscountTypeField(state, store, enabled) }
        // ValueField takes the weight modifier as its base and adds fillMaxWidth, so the two cells
        // in this row split the width evenly.
        ValueField(state, store, enabled, Modifier.weight(1f))
      }
      // In the scope row, the left cell switches between product and category, and the right cell
      // shows the matching selector. A category tap opens a local dropdown, while a product tap
      // raises dialogOpen.
      Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        FormSection(
          title = "Alcance",
          modifier = Modifier.weight(1f),
        ) { TargetTypeField(state, store, enabled) }
        // Any targetType other than "CATEGORY" gets the product label.
        FormSection(
          title = if (state.targetType == "CATEGORY") "Categoría" else "Producto",
          modifier = Modifier.weight(1f),
        ) { CategoryScreens.BindPromotionActions(state, categories, store, enabled, dialogOpen) }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        DateField(
          label = "Inicio",
          value = state.startDate,
          onValueChange = { value: String -> store.dispatch(PromotionAction.StartChanged(value)) },
          enabled = enabled,
          modifier = Modifier.weight(1f),
        )
        DateField(
          label = "Fin",
          value = state.endDate,
          onValueChange = { value: String -> store.dispatch(PromotionAction.EndChanged(value)) },
          enabled = enabled,
          modifier = Modifier.weight(1f),
        )
      }
      // Priority and usage limit are plain strings with a number keyboard. The keyboard type only
      // hints at the input, so any text still reaches the store.
      Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        SearchBar(
          value = state.priority,
          onValueChange = { value: String -> store.dispatch(PromotionAction.PriorityChanged(value)) },
          placeholder = "Prioridad",
          enabled = enabled,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
          modifier = Modifier.weight(1f),
        )
        SearchBar(
          value = state.usageLimit,
          onValueChange = { value: String -> store.dispatch(PromotionAction.UsageLimitChanged(value)) },
          placeholder = "Tope de usos (opcional)",
          enabled = enabled,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
          modifier = Modifier.weight(1f),
        )
      }
      // The discount cap uses a decimal keyboard. An empty value is passed through as typed, and
      // isFormValid does not look at it.
      SearchBar(
        value = state.discountCap,
        onValueChange = { value: String -> store.dispatch(PromotionAction.DiscountCapChanged(value)) },
        placeholder = "Tope de descuento $ (opcional)",
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
      )
      // The preview recomputes on every recomposition from the current discountType and
      // discountValue.
      DiscountPreview(state)
    }

    // A locked promotion gets neither the divider nor the action bar, so it can be neither saved
    // nor deleted from this screen.
    if (!state.isLocked) {
      HorizontalDivider(color = PosColors.Divider)
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(PosColors.Surface)
          .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Delete only appears for an existing promotion. It runs at once on click, with no
        // confirmation step in this composable, and then resets the form.
        if (state.isEditing) {
          PosButton(
            text = "Eliminar",
            onClick = { CategoryScreens.onDeleteConfirmed(state, store) },
            style = ButtonStyle.Danger,
            leadingIcon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
          )
        }
        // The weighted spacer pushes the cancel and save buttons to the end of the row, leaving
        // Delete at the start.
        Spacer(modifier = Modifier.weight(1f))
        PosButton(
          text = "Cancelar",
          onClick = { store.dispatch(PromotionAction.Reset) },
          style = ButtonStyle.Ghost,
        )
        // An existing promotion saves with Save(false). A new one offers draft (Save(false)) and
        // publish (Save(true)), all gated by the same canSave.
        if (state.isEditing) {
          PosButton(
            text = "Guardar",
            onClick = { store.dispatch(PromotionAction.Save(false)) },
            enabled = canSave,
          )
        } else {
          PosButton(
            text = "Borrador",
            onClick = { store.dispatch(PromotionAction.Save(false)) },
            enabled = canSave,
            style = ButtonStyle.Secondary,
          )
          PosButton(
            text = "Publicar",
            onClick = { store.dispatch(PromotionAction.Save(true)) },
            enabled = canSave,
          )
        }
      }
    }
  }
  // Composed after the outer Column, so the dialog does not take part in the column layout.
  if (dialogOpen.value) {
    TargetPickerDialog(state, store, onDismiss = { dialogOpen.value = false })
  }
}

// ── Helpers ───────────────────────────────────────────────────────────────────

private fun isFormValid(state: PromotionStore.PromotionFormState): Boolean {
    // Surrounding spaces are trimmed before parsing. For example, " 15 " gives 15.0, while "abc"
    // or "" gives null, which fails the check.
    val valueNum = state.discountValue.trim().toDoubleOrNull()
    // Only the exact string "PRODUCT" checks the product id. Every other targetType, including
    // "CATEGORY", requires a selected category.
    val itemSelected = if (state.targetType == "PRODUCT") state.selectedProductId != null
                       else state.selectedCategoryId != null
    // All five conditions must hold. A value of 0 or a negative value fails even though it parses.
    // Dates are only checked for being non-blank, not for format or order.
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
    // A small heading, a 6dp gap, then the caller's content. The modifier applies to the whole
    // column, so a weight passed in sizes the section within its row.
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
            store.dispatch(PromotionAction.NameChanged(value))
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
            store.dispatch(PromotionAction.DescriptionChanged(value))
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
    // Option values are the strings the store receives and the ones isFormValid and ValueField
    // compare against ("PERCENTAGE" / "FIXED_AMOUNT").
    val options = listOf(
        SegmentOption(value = "PERCENTAGE", label = "Porcentaje"),
        SegmentOption(value = "FIXED_AMOUNT", label = "Monto fijo")
    )
    // The enabled flag is enforced in onSelect. When disabled, the control is still drawn but a
    // tap dispatches nothing.
    SelectChipGroup(
        options = options,
        selected = form.discountType,
        onSelect = { value ->
            if (enabled) {
                store.dispatch(
                    PromotionAction.TypeSelected(value)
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
    val options = listOf(
        SegmentOption(value = "PRODUCT", label = "Producto"),
        SegmentOption(value = "CATEGORY", label = "Categoría")
    )
    // Same guard as DiscountTypeField: taps on a locked form are ignored. Values "PRODUCT" and
    // "CATEGORY" drive which selector renderSelector shows.
    SelectChipGroup(
        options = options,
        selected = form.targetType,
        onSelect = { value ->
            if (enabled) {
                store.dispatch(
                    PromotionAction.ScopeChanged(value)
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
    // Any discountType other than "PERCENTAGE" is treated as a fixed amount for labelling.
    val isPercentage = form.discountType == "PERCENTAGE"
    // The field passes raw text to the store on every change. Parsing happens later, in
    // isFormValid and DiscountPreview.
    PosTextField(
        value = form.discountValue,
        onValueChange = { value ->
            store.dispatch(PromotionAction.ValueChanged(value))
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

// Shows the chosen product or category, or a prompt to pick one.
@Composable
private fun renderSelector(
    formState: PromotionFormState,
    categories: List<PromotionService.CategoryOption>,
    store: PromotionStore,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Product and category use different opening paths. Product taps call the caller's onClick
    // (which opens the search dialog), while category taps open a dropdown owned by this function.
    if (formState.targetType == "PRODUCT") {
        if (formState.selectedProductId != null) {
            // Falls back to a generic label when a product id is set but its name is null.
            val categoryLabel = formState.selectedProductName ?: "Producto"
            InfoRow(
                leadingIcon = Icons.Default.Inventory2,
                title = categoryLabel,
                value = "Producto",
                enabled = enabled,
                onClick = onClick,
            )
        } else {
            renderLabeledButton(
                text = "Buscar producto…",
                enabled = enabled,
                icon = Icons.Default.Search,
                onClick = onClick,
            )
        }
    } else {
        // Remembered inside the category branch, so the expanded state is discarded whenever
        // targetType switches to PRODUCT and starts closed when switching back.
        var pickerOpen by remember { mutableStateOf(false) }

        // The Box makes the DropdownMenu anchor to the selector row or button it contains.
        Box {
            if (formState.selectedCategoryId != null) {
                InfoRow(
                    leadingIcon = Icons.Default.Category,
                    title = formState.selectedCategoryName ?: "Categoría",
                    value = "Categoría",
                    enabled = enabled,
                    onClick = { if (enabled) pickerOpen = true },
                )
            } else {
                renderLabeledButton(
                    text = "Selecciona una categoría",
                    enabled = enabled,
                    icon = Icons.Default.Label,
                    onClick = { if (enabled) pickerOpen = true },
                )
            }

            // Dismissing by an outside tap or a back press only closes the menu and dispatches
            // nothing.
            DropdownMenu(
                expanded = pickerOpen,
                onDismissRequest = { pickerOpen = false },
            ) {
                // Choosing an entry closes this menu and dispatches CategorySelected. The list
                // comes straight from the categories passed in, and an empty list opens an empty
                // menu.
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
    // With enabled false, clickable ignores taps, so onClick cannot fire on a locked form even
    // though the row is still drawn.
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
    // The sheet takes 55% of the available height but never more than 720dp. Dismissing it resets
    // the form through the store.
    PosSheet(
        onDismiss = { store.dispatch(PromotionAction.Reset) },
        modifier = Modifier
            .fillMaxHeight(0.55f)
            .heightIn(max = 720.dp),
    ) {
        // Named arguments select the state/store/items overload, the scrolling form that renders
        // its own close and save buttons.
        PromotionForm(state = formState, store = store, items = categories)
    }
}

@Composable
private fun DiscountPreview(form: PromotionStore.PromotionFormState) {
    // Same parsing as isFormValid. The preview is skipped for a value that is blank, non-numeric
    // or not above zero.
    val value = form.discountValue.trim().toDoubleOrNull()
    // Preview against a sample line of 10000 cents, quantity 1.
    val preview = if (value != null && value > 0.0) {
        // The candidate always uses PromotionScope.PRODUCT, whatever the form's targetType, so the
        // preview shows the discount math only. valueOf requires discountType to be exactly an
        // enum constant name and throws IllegalArgumentException otherwise.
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
        // With no computed result, a hint replaces the example. The box keeps its size and
        // background either way.
        if (preview == null) {
            Text(
                text = "Ingresa un valor para ver el ejemplo de descuento.",
                color = PosPalette.textMuted,
                fontSize = 12.sp,
            )
        } else {
            // Amounts from the engine result are in cents and formatted with formatMoney. The line
            // shows the sample price, the total after discount and the amount saved.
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
    // A ColumnScope extension so it can be placed directly in the PosSheet body. The fields stack
    // one per row, unlike EditorContent's paired rows.
    if (form.isLocked) {
        MessageBanner("Esta promoción ya no se puede editar.", Icons.Default.Lock, severity = Severity.Warning)
    }
    // Only saveError is shown here. statusNote, shown by EditorContent, has no banner in this
    // compact layout.
    form.saveError?.let { MessageBanner(it, Icons.Default.Info, severity = Severity.Danger) }
    NameField(form, store, enabled)
    DescriptionField(form, store, enabled)
    FormSection("Tipo de descuento") {
        DiscountTypeField(form, store, enabled)
    }
    ValueField(form, store, enabled)
    FormSection("Alcance") {
        TargetTypeField(form, store, enabled)
    }
    // The label follows targetType: anything other than "CATEGORY" is labelled as a product.
    FormSection(if (form.targetType == "CATEGORY") "Categoría" else "Producto") {
        // The lambda only sets the flag. For categories, renderSelector ignores it and opens its
        // own dropdown, so only the product path reaches the search dialog.
        renderSelector(form, targets, store, enabled, { selectorOpen.value = true })
    }
    DateField(
        label = "Inicio",
        value = form.startDate,
        onValueChange = { store.dispatch(PromotionStore.PromotionAction.StartChanged(it)) },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    )
    DateField(
        label = "Fin",
        value = form.endDate,
        onValueChange = { store.dispatch(PromotionStore.PromotionAction.EndChanged(it)) },
        enabled = enabled,
        modifier = Modifier.fillMaxWidth(),
    )
    // Priority sits under a section heading instead of a field label. The other two optional
    // numbers carry their own labels.
    FormSection("Prioridad") {
        PosTextField(
            value = form.priority,
            onValueChange = { store.dispatch(PromotionStore.PromotionAction.PriorityChanged(it)) },
            enabled = enabled,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
        )
    }
    PosTextField(
        value = form.usageLimit,
        onValueChange = { store.dispatch(PromotionStore.PromotionAction.UsageLimitChanged(it)) },
        modifier = Modifier.fillMaxWidth(),
        label = "Tope de usos (opcional)",
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
    )
    PosTextField(
        value = form.discountCap,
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
    // An existing promotion gets one full-width save. A new one gets publish and draft side by
    // side, both enabled by the same flag.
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
            onPrimary = { store.dispatch(PromotionStore.PromotionAction.Save(true)) },
            secondaryText = "Borrador",
            onSecondary = { store.dispatch(PromotionStore.PromotionAction.Save(false)) },
            primaryEnabled = enabled,
            secondaryEnabled = enabled,
        )
    }
}

// Promotion form fields, the actions they dispatch, and the category list with its selection.
object CategoryScreens {

    /**
     * Renders the discount type control through DiscountTypeField, with the same enabled guard.
     */
    @Composable
    private fun NoteSection(state: PromotionFormState, store: PromotionStore, enabled: Boolean) {
        DiscountTypeField(state, store, enabled)
    }

    /**
     * Renders the scope control through TargetTypeField, with the same enabled guard.
     */
    @Composable
    private fun ErrorSection(state: PromotionFormState, store: PromotionStore, enabled: Boolean) {
        TargetTypeField(state, store, enabled)
    }

    @Composable
    internal fun BindPromotionActions(
        state: PromotionFormState,
        list: List<CategoryOption>,
        store: PromotionStore,
        enabled: Boolean,
        flag: MutableState<Boolean>
    ) {
        // The opener lambda is remembered without keys, so it keeps the flag instance from the
        // first composition and is not recreated on recomposition.
        val openDialog = remember { { flag.value = true } }
        // Delegates to renderSelector. Only its product branch calls openDialog, so flag is raised
        // only for product promotions.
        renderSelector(state, list, store, enabled, openDialog)
    }

    private fun onNameChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.NameChanged(value))
    }

    private fun onPriorityChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.PriorityChanged(value))
    }

    private fun onLimitChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.UsageLimitChanged(value))
    }

    private fun onCapChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.DiscountCapChanged(value))
    }

    // Deletes the edited promotion if it has already been saved, then clears the form.
    internal fun onDeleteConfirmed(state: PromotionFormState, store: PromotionStore) {
        // The id is read from the state passed in, which is a snapshot from the time of the click.
        // A promotion that was never saved has a null id and is only reset.
        val promotionId = state.id
        if (promotionId != null) {
            store.dispatch(PromotionAction.DeletePromotion(promotionId))
        }
        store.dispatch(PromotionAction.Reset)
    }

    private fun resetForm(store: PromotionStore) {
        store.dispatch(PromotionAction.Reset)
    }

    private fun deactivate(store: PromotionStore) {
        store.dispatch(PromotionAction.ActiveChanged(false))
    }

    private fun dismissActivation(store: PromotionStore) {
        store.dispatch(PromotionAction.ActiveChanged(false))
    }

    private fun activate(store: PromotionStore) {
        store.dispatch(PromotionAction.ActiveChanged(true))
    }

    private fun resetExpanded(flag: MutableState<Boolean>) {
        flag.value = false
    }

    private fun onDescriptionChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.DescriptionChanged(value))
    }

    private fun onValueChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.ValueChanged(value))
    }

    private fun onTypeSelected(enabled: Boolean, store: PromotionStore, value: String) {
        if (enabled) {
            store.dispatch(PromotionAction.TypeSelected(value))
        }
    }

    private fun onScopeSelected(enabled: Boolean, store: PromotionStore, value: String) {
        if (enabled) {
            store.dispatch(PromotionAction.ScopeChanged(value))
        }
    }

    /**
     * Raises the flag only while enabled. A disabled call leaves the flag untouched instead of
     * setting it to false.
     */
    private fun openIfEnabled(
        enabled: Boolean,
        flag: MutableState<Boolean>
    ) {
        if (enabled) {
            flag.value = true
        }
    }

    private fun openFromDialog(
        enabled: Boolean,
        flag: MutableState<Boolean>
    ) {
        if (enabled) {
            flag.value = true
        }
    }

    private fun hideMenu(flag: MutableState<Boolean>) {
        flag.value = false
    }

    /**
     * The flag is cleared before the dispatch, so the menu closes even if handling
     * CategorySelected recomposes the list.
     */
    private fun selectCategory(store: PromotionStore, item: CategoryOption, flag: MutableState<Boolean>) {
        flag.value = false
        store.dispatch(PromotionAction.CategorySelected(item.id))
    }

    @Composable
    private fun ItemLabel(item: CategoryOption) {
        Text(item.name)
    }

    @Composable
    private fun ColumnScope.CategoryButtonList(
        list: List<CategoryOption>,
        store: PromotionStore,
        flag: MutableState<Boolean>
    ) {
        // Each item's click lambda is remembered per store and item. flag is not a key, so the
        // lambda keeps the flag it was first created with.
        list.forEach { item ->
            DropdownMenuItem(
                text = { ItemLabel(item) },
                onClick = remember(store, item) { { selectCategory(store, item, flag) } }
            )
        }
    }

    private fun onNoteChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.DescriptionChanged(value))
    }

    private fun onAmountChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.ValueChanged(value))
    }

    private fun selectPercentageType(store: PromotionStore) {
        store.dispatch(PromotionAction.TypeSelected("PERCENTAGE"))
    }

    private fun selectFixedAmountType(store: PromotionStore) {
        store.dispatch(PromotionAction.TypeSelected("FIXED_AMOUNT"))
    }

    private fun selectProductScope(store: PromotionStore) {
        store.dispatch(PromotionAction.ScopeChanged("PRODUCT"))
    }

    private fun selectCategoryScope(store: PromotionStore) {
        store.dispatch(PromotionAction.ScopeChanged("CATEGORY"))
    }

    private fun onProductQueryChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.ProductQueryChanged(value))
    }

    /**
     * Selecting a product dispatches the whole ProductLite rather than just an id.
     */
    private fun selectTarget(store: PromotionStore, product: ProductLite) {
        store.dispatch(PromotionAction.PromotionSelectedEvent(product))
    }

    private fun onLabelChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.NameChanged(value))
    }

    private fun onRowPriorityChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.PriorityChanged(value))
    }

    private fun onUsesLimitChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.UsageLimitChanged(value))
    }

    private fun onDiscountCapChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.DiscountCapChanged(value))
    }

    private fun resetFromDialog(store: PromotionStore) {
        store.dispatch(PromotionAction.Reset)
    }

    private fun turnOff(store: PromotionStore) {
        store.dispatch(PromotionAction.ActiveChanged(false))
    }

    private fun turnOn(store: PromotionStore) {
        store.dispatch(PromotionAction.ActiveChanged(true))
    }

    private fun cancelTurnOn(store: PromotionStore) {
        store.dispatch(PromotionAction.ActiveChanged(false))
    }

    /**
     * A RowScope extension so each field can take weight(1f). Inside a FlowRow the three share a
     * line evenly, and the fields set no keyboard type.
     */
    @Composable
    internal fun RowScope.PromotionFieldsForm(
        state: PromotionFormState,
        store: PromotionStore,
        enabled: Boolean
    ) {
        // Each onValueChange lambda is remembered keyed on store, so a new store instance produces
        // fresh callbacks.
        SearchBar(
            value = state.priority,
            onValueChange = remember(store) { { value: String -> onRowPriorityChanged(store, value) } },
            modifier = Modifier.weight(1f),
            label = "Prioridad",
            enabled = enabled
        )
        SearchBar(
            value = state.usageLimit,
            onValueChange = remember(store) { { value: String -> onUsesLimitChanged(store, value) } },
            modifier = Modifier.weight(1f),
            label = "Tope usos (opcional)",
            enabled = enabled
        )
        SearchBar(
            value = state.discountCap,
            onValueChange = remember(store) { { value: String -> onDiscountCapChanged(store, value) } },
            modifier = Modifier.weight(1f),
            label = "Tope desc. $ (opcional)",
            enabled = enabled
        )
    }

}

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
    items: List<CategoryOption>,
) {
    // One read-only flag drives every field's enabled parameter and hides the save buttons below.
    val readOnly = state.isLocked
    // The whole form scrolls as one column. Its height is bounded by the sheet it is placed in
    // (renderPickerSheet caps it).
    Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
        Text(
            text = if (state.isEditing) "Editar promoción" else "Nueva promoción",
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge,
        )
        Spacer(Modifier.height(12.dp))

        if (readOnly) {
            Text(
                text = "Esta promoción ya no se puede editar.",
                color = PosPalette.TextSecondary,
            )
            Spacer(Modifier.height(12.dp))
        }

        PosTextField(
            value = state.name,
            onValueChange = { store.dispatch(PromotionAction.NameChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = "Nombre",
            enabled = !readOnly,
        )
        Spacer(Modifier.height(8.dp))
        PosTextField(
            value = state.description,
            onValueChange = { store.dispatch(PromotionAction.DescriptionChanged(it)) },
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
        // FilterChips show the current discountType as selected. Their enabled flag blocks taps on
        // a locked form, unlike SelectChipGroup, which is guarded in its callback.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            FilterChip(
                selected = state.discountType == "PERCENTAGE",
                onClick = { store.dispatch(PromotionAction.TypeSelected("PERCENTAGE")) },
                label = { Text("Porcentaje") },
                enabled = !readOnly,
            )
            FilterChip(
                selected = state.discountType == "FIXED_AMOUNT",
                onClick = { store.dispatch(PromotionAction.TypeSelected("FIXED_AMOUNT")) },
                label = { Text("Monto fijo") },
                enabled = !readOnly,
            )
        }
        Spacer(Modifier.height(8.dp))

        PosTextField(
            value = state.discountValue,
            onValueChange = { store.dispatch(PromotionAction.ValueChanged(it)) },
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
                selected = state.targetType == "PRODUCT",
                onClick = { store.dispatch(PromotionAction.ScopeChanged("PRODUCT")) },
                label = { Text("Producto") },
                enabled = !readOnly,
            )
            FilterChip(
                selected = state.targetType == "CATEGORY",
                onClick = { store.dispatch(PromotionAction.ScopeChanged("CATEGORY")) },
                label = { Text("Categoría") },
                enabled = !readOnly,
            )
        }
        Spacer(Modifier.height(8.dp))

        // Product scope uses an inline search field and result list. Every other targetType uses
        // the category dropdown.
        if (state.targetType == "PRODUCT") {
            PosTextField(
                value = state.productQuery,
                onValueChange = { store.dispatch(PromotionAction.ProductQueryChanged(it)) },
                modifier = Modifier.fillMaxWidth(),
                label = "Buscar producto",
                enabled = !readOnly,
            )

            // Resultados de la búsqueda mientras no haya un producto elegido
            if (state.selectedProductId == null && state.productResults.isNotEmpty()) {
                // Results are capped at 160dp and scroll on their own. Once a product is selected
                // the list is hidden even if results remain.
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 160.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // Each result row dispatches PromotionSelectedEvent with the full product,
                    // which is how selectedProductId gets set.
                    state.productResults.forEach { product ->
                        Text(
                            text = "${product.name}  ·  ${product.sku}",
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { store.dispatch(PromotionAction.PromotionSelectedEvent(product)) }
                                .padding(vertical = 8.dp, horizontal = 4.dp),
                            fontSize = 13.sp,
                        )
                    }
                }
            }

            // Confirms the chosen product below the search field once the store has recorded its
            // id.
            if (state.selectedProductId != null) {
                Text(
                    text = "Seleccionado: ${state.selectedProductName}",
                    color = PosPalette.Primary,
                    fontSize = 12.sp,
                )
            }
        } else {
            // The dropdown's enabled flag is the inverse of readOnly, so a locked form cannot open
            // it.
            renderPickerDialog(state, items, !readOnly, store)
        }
        Spacer(Modifier.height(12.dp))

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            PosTextField(
                value = state.startDate,
                onValueChange = { store.dispatch(PromotionAction.StartChanged(it)) },
                modifier = Modifier.weight(1f),
                label = "Inicio (AAAA-MM-DD)",
                enabled = !readOnly,
            )
            PosTextField(
                value = state.endDate,
                onValueChange = { store.dispatch(PromotionAction.EndChanged(it)) },
                modifier = Modifier.weight(1f),
                label = "Fin (AAAA-MM-DD)",
                enabled = !readOnly,
            )
        }
        Spacer(Modifier.height(8.dp))

        // FlowRow wraps the three optional numeric fields onto extra lines when the sheet is too
        // narrow for one row.
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // with(CategoryScreens) brings the internal RowScope extension into scope. FlowRow's
            // scope is a RowScope, so weight works there.
            with(CategoryScreens) { PromotionFieldsForm(state, store, !readOnly) }
        }
        Spacer(Modifier.height(12.dp))

        // Uses the same preview as the other layouts, so the example updates as the type and value
        // change.
        DiscountPreview(state)

        // Error global de guardado
        state.saveError?.let {
            Spacer(Modifier.height(8.dp))
            Text(
                text = it,
                color = PosPalette.Danger,
                fontSize = 12.sp,
            )
        }

        Spacer(Modifier.height(16.dp))

        // Buttons align to the end with 8dp gaps. "Cerrar" stays available even on a locked form,
        // so it can always be left.
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
        ) {
            PosButton(
                text = "Cerrar",
                onClick = { store.dispatch(PromotionAction.Reset) },
                style = ButtonStyle.Ghost,
            )
            // On a locked form only "Cerrar" remains, and no save action can be dispatched.
            if (!readOnly) {
                // Nueva: guardar borrador o publicar; en edición: solo guardar
                if (!state.isEditing) {
                    // Every save button needs a valid form and no save in progress, as in
                    // EditorContent.
                    PosButton(
                        text = "Guardar borrador",
                        onClick = { store.dispatch(PromotionAction.Save(false)) },
                        style = ButtonStyle.Secondary,
                        enabled = !state.isSaving && isFormValid(state),
                    )
                    PosButton(
                        text = "Publicar",
                        onClick = { store.dispatch(PromotionAction.Save(true)) },
                        enabled = !state.isSaving && isFormValid(state),
                    )
                } else {
                    PosButton(
                        text = "Guardar",
                        onClick = { store.dispatch(PromotionAction.Save(false)) },
                        enabled = !state.isSaving && isFormValid(state),
                    )
                }
            }
        }
    }
}

// Button showing the selected category; when enabled it opens a dropdown listing the categories.
@Composable
fun renderPickerDialog(
    state: PromotionStore.PromotionFormState,
    list: List<PromotionService.CategoryOption>,
    enabled: Boolean,
    store: PromotionStore
) {
    // Expanded flag for this dropdown, local to each call site and lost when the composable leaves
    // composition.
    val showDialog = remember { mutableStateOf(false) }
    Column {
        // The button stays clickable when disabled. The enabled check inside onClick is what keeps
        // the menu closed on a locked form.
        OutlinedButton(onClick = {
            if (enabled) {
                setFlag(showDialog, true)
            }
        }) {
            Text(text = state.selectedCategoryName ?: "Selecciona una categoría")
        }
        // Dismissing the menu closes it without changing the selected category.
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
    // One menu item per category option in list order. Duplicate options produce duplicate entries
    // that dispatch the same id.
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
    // Closes the dropdown before dispatching, the same order as ItemList and the object's
    // selectCategory.
    setFlag(showDialog, false)
    store.dispatch(PromotionStore.PromotionAction.CategorySelected(category.id))
}

/**
 * Plain write to the MutableState, which recomposes readers such as the DropdownMenu's expanded
 * flag.
 */
private fun setFlag(showDialog: MutableState<Boolean>, value: Boolean) {
    showDialog.value = value
}

// Chosen product or category with its kind; a tap runs onClick while enabled.
@Composable
private fun InfoRow(
    leadingIcon: ImageVector,
    title: String,
    value: String,
    enabled: Boolean,
    onClick: () -> Unit,
) {
    // Clipping comes before border and clickable, so the ripple and border both follow the rounded
    // shape, and a disabled row ignores taps.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(PosShapes.medium)
            .border(1.dp, PosColors.Border, PosShapes.medium)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon is decorative (null contentDescription); the title and caption carry the
        // meaning.
        Icon(leadingIcon, contentDescription = null, modifier = Modifier.size(18.dp), tint = PosColors.textSecondary)
        Column(Modifier.weight(1f)) {
            Text(title, color = PosColors.TextPrimary, style = PosTypography.body)
            Text(value, color = PosColors.textSecondary, style = PosTypography.caption)
        }
    }
}

// Category options of a dropdown; choosing one closes the menu first.
@Composable
private fun ItemList(list: List<CategoryOption>, store: PromotionStore, onDismiss: () -> Unit) {
    // One menu item per option in list order. An empty list leaves the menu with no items.
    list.forEach { category ->
        DropdownMenuItem(
            text = { Text(category.name) },
            onClick = {
                onDismiss()
                store.dispatch(PromotionAction.CategorySelected(category.id))
            },
        )
    }
}

// Date typed as AAAA-MM-DD; the store parses it on save.
@Composable
private fun DateField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    enabled: Boolean,
    modifier: Modifier = Modifier,
) {
    // The field passes raw text through unchanged and does not check the format itself.
    PosTextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier,
        label = label,
        placeholder = "AAAA-MM-DD",
        enabled = enabled,
        trailingIcon = DatePickerContent.datePickerContent,
    )
}

// Product search for a product promotion; picking a result closes the dialog.
@Composable
private fun TargetPickerDialog(state: PromotionFormState, store: PromotionStore, onDismiss: () -> Unit) {
    // Closing the dialog only runs onDismiss, which clears the caller's flag. The query and
    // results stay in the store.
    ShowDialog(onDismiss = onDismiss, title = "Buscar producto") {
        // Every keystroke dispatches ProductQueryChanged. The list below reads productResults from
        // state, so the store is what fills it.
        PosTextField(
            value = state.productQuery,
            onValueChange = { store.dispatch(PromotionAction.ProductQueryChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            placeholder = "Nombre o SKU",
            leadingIcon = IconContent.searchIconContent,
        )
        // Results scroll lazily within a 320dp cap, so a long result list does not grow the dialog
        // past that height.
        LazyColumn(Modifier.fillMaxWidth().heightIn(max = 320.dp)) {
            // Rows are built by index: each call creates a PromotionItemContent from the results,
            // store and onDismiss, then invokes it with this item scope and the index.
            items(state.productResults.size) { index ->
                PromotionItemContent(state.productResults, store, onDismiss).invoke(this, index)
            }
        }
    }
}
