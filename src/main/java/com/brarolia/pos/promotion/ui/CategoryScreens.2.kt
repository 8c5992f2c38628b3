package com.brarolia.pos.promotion.ui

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
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.brarolia.pos.promotion.editor.PromotionStore

// Promotion editor: a scrollable form above an action bar that is hidden while the promotion
// is locked. The target picker dialog is shown while dialogOpen is set.
@Composable
private fun EditorContent(
  state: PromotionStore.PromotionFormState,
  categories: List<PromotionService.CategoryOption>,
  store: PromotionStore,
) {
  // Kept with remember rather than rememberSaveable, so an open picker closes again after a
  // configuration change. The picker action below sets it and closeDialog clears it.
  val dialogOpen: MutableState<Boolean> = remember { mutableStateOf(value = false) }
  val enabled = !state.locked
  // Every save-type button shares this flag, so none can fire again while a submit is running or
  // while the form is invalid.
  val canSave = !state.submitting && isFormValid(state)

  Column(modifier = Modifier.fillMaxSize().background(PosColors.Surface)) {
    // The weight gives the form all height left over by the action bar. The bar stays pinned at
    // the bottom and only the form scrolls.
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
      if (state.locked) {
        SectionHeader("Esta promoción ya no se puede editar.")
      }
      // A null note adds no row at all.
      state.statusNote?.let { InlineHeader(it) }
      NameField(state, store, enabled)
      DescriptionField(state, store, enabled)
      Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        FormSection(
          title = "Tipo de descuento",
          modifier = Modifier.weight(1f),
        ) { PromotionSection(state, store, enabled) }
        PromotionFieldWrapper(state, store, enabled, Modifier.weight(1f))
      }
      Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        FormSection(
          title = "Alcance",
          modifier = Modifier.weight(1f),
        ) { ShowSection(state, store, enabled) }
        // Any promotionType other than "CATEGORY" gets the product label.
        FormSection(
          title = if (state.promotionType == "CATEGORY") "Categoría" else "Producto",
          modifier = Modifier.weight(1f),
        ) { BindPromotionActions(state, categories, store, enabled, dialogOpen) }
      }
      Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        // Dates reach the store as raw text. Any parsing or range check happens there.
        DateField(
          label = "Inicio",
          value = state.startDate,
          onChange = { value: String -> store.onStartDateChanged(value) },
          enabled = enabled,
          modifier = Modifier.weight(1f),
        )
        DateField(
          label = "Fin",
          value = state.endDate,
          onChange = { value: String -> store.onEndDateChanged(value) },
          enabled = enabled,
          modifier = Modifier.weight(1f),
        )
      }
      // The numeric keyboard is only a hint and can still let non-digit text through, so the store
      // receives unparsed strings.
      Row(horizontalArrangement = Arrangement.spacedBy(20.dp)) {
        SearchBar(
          value = state.viewModel,
          onValueChange = { value: String -> store.onPriorityChanged(value) },
          placeholder = "Prioridad",
          enabled = enabled,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
          modifier = Modifier.weight(1f),
        )
        SearchBar(
          value = state.scopeType,
          onValueChange = { value: String -> store.onUsageLimitChanged(value) },
          placeholder = "Tope de usos (opcional)",
          enabled = enabled,
          keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
          modifier = Modifier.weight(1f),
        )
      }
      SearchBar(
        value = state.searchQuery,
        onValueChange = { value: String -> store.onMaxDiscountChanged(value) },
        placeholder = "Tope de descuento $ (opcional)",
        enabled = enabled,
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        modifier = Modifier.fillMaxWidth(),
      )
      PromotionSummary(state)
    }

    // A locked promotion gets no action bar, so this screen offers no save or delete path for it.
    if (!state.locked) {
      HorizontalDivider(color = PosColors.Divider)
      Row(
        modifier = Modifier
          .fillMaxWidth()
          .background(PosColors.Surface)
          .padding(horizontal = 24.dp, vertical = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Delete appears only for a promotion that already exists.
        if (state.isEditing) {
          PosButton(
            text = "Eliminar",
            onClick = { store.onDeleteClick(state) },
            style = ButtonStyle.Danger,
            icon = { Icon(Icons.Outlined.Delete, contentDescription = null) },
          )
        }
        // Pushes the remaining buttons to the trailing edge.
        Spacer(modifier = Modifier.weight(1f))
        PosButton(
          text = "Cancelar",
          onClick = { store.onCancelClick() },
          style = ButtonStyle.Ghost,
        )
        // An existing promotion saves in one step. A new one is either stored as a draft or
        // published, and both use the same canSave gate.
        if (state.isEditing) {
          PosButton(
            text = "Guardar",
            onClick = { store.onSaveClick() },
            enabled = canSave,
          )
        } else {
          PosButton(
            text = "Borrador",
            onClick = { store.onDraftClick() },
            enabled = canSave,
            style = ButtonStyle.Secondary,
          )
          PosButton(
            text = "Publicar",
            onClick = { store.onPublishClick() },
            enabled = canSave,
          )
        }
      }
    }
  }
  // The picker is composed after the layout column and closes only through closeDialog.
  if (readFlag(dialogOpen)) {
    TargetPickerDialog(state, store, onDismiss = { closeDialog(dialogOpen) })
  }
}
