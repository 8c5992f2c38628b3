/*
 * Shows a dialog for adding or editing a purchase entry whose data lives in the view model's
 * selected draft. Every field edit is sent as a PurchaseAction, and the screen redraws from the
 * state that comes back. The only thing held locally is the chosen product. That choice decides
 * whether the picker shows search results or the unit, quantity and cost fields. The same picker
 * and buttons appear in both layouts; window size only changes the dialog around them.
 */
package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ButtonStyle as PosButtonVariant
import com.brarolia.pos.core.ui.components.Dialog as PosDialog
import com.brarolia.pos.core.ui.components.DualButton as PosDialogActions
import com.brarolia.pos.core.ui.components.PosDropdown
import com.brarolia.pos.core.ui.components.PosTextField
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.ThemeShapes as EnaroShapes
import com.brarolia.pos.core.theme.TextStyles as EnaroType
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.inventory.ProductLite
import com.brarolia.pos.pricing.ui.ProductCostSection
import com.brarolia.pos.purchases.ui.components.ProductSearchBar
import com.brarolia.pos.purchases.ui.components.SectionHeader
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.EntryDraft
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseAction
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseUiState

/**
 * Pantalla para agregar o editar una partida de compra. En ventanas compactas se
 * presenta con [PosDialog]; en las demás, como diálogo flotante de ancho acotado.
 */
@Composable
fun PurchaseEntryScreen(
    state: PurchaseUiState,
    viewModel: PurchaseViewModel,
    onDismiss: () -> Unit,
) {
    // With no selected draft the composable returns early and draws nothing, so the view model
    // controls whether the dialog shows.
    val draft = state.selectedDraft ?: return
    val isEdit = draft.editingIndex != null
    // The local selection is keyed on editingIndex, so it is rebuilt when a different entry is
    // opened. It starts as the draft's product when editing and as null when adding, which opens
    // the search.
    var selectedProduct by remember(draft.editingIndex) {
        mutableStateOf<ProductLite?>(if (isEdit) draft.product else null)
    }
    // Al editar, la partida ya trae su producto.
    if (isEdit && selectedProduct == null) {
        // Whenever the local selection is empty during an edit, it is filled again from
        // draft.product on this composition.
        selectedProduct = draft.product
    }
    // Selecting a product does two things. It tells the view model so the draft can update, and it
    // sets the local selection so the picker switches to the capture fields.
    val onProductSelect: (ProductLite) -> Unit = { product ->
        viewModel.onAction(PurchaseAction.ProductSelected(product))
        selectedProduct = product
    }
    // Confirm sends Close before calling onDismiss. Cancel, Close and outside dismissal call only
    // onDismiss, so the view model gets Close only through confirm.
    val onConfirm: () -> Unit = {
        viewModel.onAction(PurchaseAction.Close)
        onDismiss()
    }
    // The title and the button text both come from isEdit, so add and edit share one layout.
    val title = if (isEdit) "Editar partida" else "Agregar partida"
    val confirmLabel = if (isEdit) "Guardar cambios" else "Agregar partida"

    // In compact windows the picker column takes weight(1f) inside PosDialog's content, so it
    // scrolls within the space left beside the actions slot.
    if (LocalWindowSizeClass.current.isCompact) {
        PosDialog(
            onDismiss = onDismiss,
            title = title,
            actions = {
                ActionButtons(
                    hasProduct = selectedProduct != null,
                    enabled = isComplete(draft),
                    label = confirmLabel,
                    onCancel = onDismiss,
                    onConfirm = onConfirm,
                )
            },
            content = {
                Column(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 20.dp),
                ) {
                    ProductPicker(draft = draft, viewModel = viewModel, selected = selectedProduct, onProductSelect = onProductSelect)
                }
            },
        )
    } else {
        // In other windows a platform Dialog holds a Surface. Its width is clamped between 360 and
        // 480 dp, and the title, scrolling picker and buttons are stacked in order.
        Dialog(onDismissRequest = onDismiss) {
            Surface(shape = EnaroShapes.dialog, color = EnaroPalette.Surface) {
                Column(Modifier.widthIn(min = 360.dp, max = 480.dp).padding(24.dp)) {
                    Text(title, color = EnaroPalette.Ink, style = EnaroType.title)
                    Spacer(Modifier.height(16.dp))
                    Column(Modifier.verticalScroll(rememberScrollState())) {
                        ProductPicker(draft = draft, viewModel = viewModel, selected = selectedProduct, onProductSelect = onProductSelect)
                    }
                    Spacer(Modifier.height(16.dp))
                    ActionButtons(
                        hasProduct = selectedProduct != null,
                        enabled = isComplete(draft),
                        label = confirmLabel,
                        onCancel = onDismiss,
                        onConfirm = onConfirm,
                    )
                }
            }
        }
    }
}

/**
 * Quantity and cost are trimmed and parsed. A blank, non-numeric or non-positive value makes the
 * entry incomplete. For example, " 2.5 " gives 2.5, while "1,5" fails to parse and becomes 0.0.
 */
private fun isComplete(draft: EntryDraft): Boolean {
    val q = draft.quantity.trim().toDoubleOrNull() ?: 0.0
    val c = draft.cost.trim().toDoubleOrNull() ?: 0.0
    // Both values must be strictly above zero, so an entry with quantity "0" or cost "-3" keeps
    // the primary button disabled.
    return q > 0 && c > 0
}

@Composable
private fun ColumnScope.ProductPicker(
    draft: EntryDraft,
    viewModel: PurchaseViewModel,
    selected: ProductLite?,
    onProductSelect: (ProductLite) -> Unit,
) {
    // The picker has two modes, chosen by the local selection: search when nothing is chosen,
    // capture once a product is chosen.
    if (selected == null) {
        ProductSearchBar(
            query = draft.query,
            onQueryChange = { viewModel.onAction(PurchaseAction.SearchChanged(it)) },
            placeholder = "Buscar producto…",
            resultCount = draft.matches.size,
        )
        Spacer(Modifier.height(8.dp))
        // The no-match notice needs at least two non-blank characters. A one-letter query with no
        // results shows no notice.
        if (draft.matches.isEmpty() && draft.query.trim().length >= 2) {
            Text(
                "Sin coincidencias para «${draft.query}».",
                Modifier.padding(vertical = 12.dp),
                color = EnaroPalette.PageInk,
                style = EnaroType.hint,
            )
        }
        // Each match becomes a tappable row, and tapping one calls onProductSelect for that
        // product.
        draft.matches.forEach { product ->
            CartItemRow(product.name, product.sku, onClick = { onProductSelect(product) })
        }
        // The hint appears only while there is at least one result to tap.
        if (draft.matches.isNotEmpty()) {
            Text(
                "Toca un producto para capturar unidad, cantidad y costo.",
                Modifier.padding(top = 10.dp),
                color = EnaroPalette.PageInk,
                style = EnaroType.hint,
            )
        }
    } else {
        // Paso: producto → unidad de compra → cantidad → costo unitario.
        SectionHeader("Producto")
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(8.dp))
                .border(1.dp, EnaroPalette.Border, RoundedCornerShape(8.dp))
                .heightIn(min = 44.dp)
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(selected.name, Modifier.weight(1f), color = EnaroPalette.Ink, style = EnaroType.body)
            Text(selected.sku, color = EnaroPalette.PageInk, style = EnaroType.caption)
        }
        Spacer(Modifier.height(12.dp))
        // Options are the unit names in draft.units. Each is shown with unitLabel, but the name
        // alone is what goes to UnitChanged.
        PosDropdown(
            options = draft.units.map { it.unit },
            selected = draft.unit,
            onSelect = { viewModel.onAction(PurchaseAction.UnitChanged(it)) },
            itemLabel = { unitLabel(draft, selected, it) },
            modifier = Modifier.fillMaxWidth(),
            label = "Unidad de compra",
        )
        Spacer(Modifier.height(12.dp))
        PosTextField(
            value = draft.quantity,
            onValueChange = { viewModel.onAction(PurchaseAction.QuantityChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = "Cantidad",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Spacer(Modifier.height(12.dp))
        PosTextField(
            value = draft.cost,
            onValueChange = { viewModel.onAction(PurchaseAction.CostChanged(it)) },
            modifier = Modifier.fillMaxWidth(),
            label = "Costo unitario",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        )
        Spacer(Modifier.height(10.dp))
        // The edit action sends ClearSelection to the view model. It does not reset the local
        // selection here.
        ProductCostSection(draft, selected.baseUnit, onEdit = { viewModel.onAction(PurchaseAction.ClearSelection) })
    }
}

/** Unidad de compra mostrada con su factor a la unidad base (ej. "Caja (24 Pieza)"). */
private fun unitLabel(draft: EntryDraft, product: ProductLite, unitName: String): String {
    // The factor is taken from the first unit with a matching name. An unknown name falls back to
    // 1.0.
    val base = draft.units.firstOrNull { it.unit == unitName }?.factorToBase ?: 1.0
    // A factor of 1.0 means the unit is the base unit itself, so no bracket is added.
    if (base == 1.0) return unitName
    // Whole factors print without a decimal part, so 24.0 gives "24". Fractional ones keep it, so
    // 0.5 stays "0.5".
    val baseStr = if (base % 1.0 == 0.0) base.toLong().toString() else base.toString()
    // For a factor of 24 and a base unit of "Pieza", unit "Caja" becomes "Caja (24 Pieza)".
    return "$unitName ($baseStr ${product.baseUnit})"
}

/**
 * Chooses the buttons from whether a product is chosen. Without one there is a single close button
 * that calls onCancel. With one there is a primary and secondary pair, and the primary uses the
 * enabled flag. Compact mode is read from the window size class again here.
 */
@Composable
private fun ActionButtons(
    hasProduct: Boolean,
    enabled: Boolean,
    label: String,
    onCancel: () -> Unit,
    onConfirm: () -> Unit,
) {
    if (!hasProduct) {
        // Sin producto elegido solo se ofrece cerrar.
        PosButton("Cerrar", onCancel, Modifier.fillMaxWidth(), PosButtonVariant.Secondary)
    } else {
        PosDialogActions(
            primaryText = label,
            onPrimary = onConfirm,
            secondaryText = "Cancelar",
            onSecondary = onCancel,
            primaryEnabled = enabled,
            compact = LocalWindowSizeClass.current.isCompact,
        )
    }
}

/**
 * Draws one tappable search result with a divider under it, including after the last row. The name
 * takes the remaining width and the SKU sits at the end.
 */
@Composable
private fun CartItemRow(name: String, sku: String?, onClick: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick)
            .padding(horizontal = 2.dp, vertical = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(name, Modifier.weight(1f), color = EnaroPalette.Ink, style = EnaroType.body)
        // A null SKU shows as empty text, so the row keeps the same layout.
        Text(sku ?: "", color = EnaroPalette.PageInk, style = EnaroType.caption)
    }
    HorizontalDivider(color = EnaroPalette.Border)
}
