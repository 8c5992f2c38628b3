/*
 * Composable building blocks for a purchase form: a muted caption label, a supplier selector, a
 * tappable row styled as a product search box, and a summary row for one cart line with edit and
 * remove actions. None of them owns the supplier choice or the cart contents. Selections, taps,
 * edits and removals are reported upward through callbacks, so the caller holds that state and
 * passes it back in. The supplier selector keeps only its own open or closed flag.
 */
package com.brarolia.pos.pricing.ui

import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.format.MoneyFormatter.formatCents as formatMoney
import com.brarolia.pos.core.format.MoneyFormatter.formatCompact as formatQuantity
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.ThemeShapes as AppShapes
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.core.theme.ThemeShapes.medium as FieldShape
import com.brarolia.pos.purchase.data.PurchaseItemInput as CartItem
import com.brarolia.pos.shared.api.dto.SupplierDto

/**
 * The modifier is applied directly to the Text, so the caller controls placement and spacing.
 */
@Composable
fun FieldLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text,
        modifier = modifier,
        color = AppPalette.textMuted,
        fontWeight = FontWeight.Medium,
        style = AppTypography.caption
    )
}

// Selector reutilizable de proveedor
@Composable
fun SupplierDropdown(
    supplierData: List<SupplierDto>,
    supplierId: String?,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier
) {
    // The open flag is local to this selector and is remembered across recompositions. Dismissing
    // the menu or picking an item sets it back to false.
    var expanded by remember { mutableStateOf(false) }
    // The first supplier whose id matches wins. The name is null when supplierId is null or when
    // no supplier in the list has that id, for example before the list arrives. In those cases the
    // field shows the placeholder text in muted colors.
    val selectedName = supplierData.firstOrNull { it.id == supplierId }?.name

    // The Box gives the field and the DropdownMenu a shared parent, so the menu is placed relative
    // to the field.
    Box(modifier = modifier) {
        // The whole row opens the menu. Clip comes before clickable so the touch feedback follows
        // FieldShape. The minimum height of 42dp keeps the field tall enough to tap even with
        // short text.
        Row(
            modifier = Modifier
                .clip(FieldShape)
                .border(1.dp, AppPalette.border, FieldShape)
                .clickable { expanded = true }
                .heightIn(min = 42.dp)
                .padding(horizontal = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(9.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // The tint switches to primary only once a matching supplier name was found. The text
            // below uses the same rule.
            Icon(
                Icons.Default.LocalShipping,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = if (selectedName != null) AppPalette.primary else AppPalette.textMuted
            )
            Text(
                text = selectedName ?: "Seleccionar proveedor",
                color = if (selectedName != null) AppPalette.primary else AppPalette.textMuted,
                style = AppTypography.body
            )
            Icon(
                Icons.Default.ArrowDropDown,
                contentDescription = null,
                modifier = Modifier.size(18.dp),
                tint = AppPalette.textMuted
            )
        }

        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false }
        ) {
            // With no suppliers, one placeholder item is shown instead. Tapping it only closes the
            // menu and never calls onSelect.
            if (supplierData.isEmpty()) {
                DropdownMenuItem(
                    text = { Text("No hay proveedores") },
                    onClick = { expanded = false }
                )
            }
            // Each item reports the supplier id and then closes the menu. The displayed name
            // changes only after the caller passes that id back as supplierId.
            for (supplier in supplierData) {
                DropdownMenuItem(
                    text = { Text(supplier.name) },
                    onClick = {
                        onSelect(supplier.id)
                        expanded = false
                    }
                )
            }
        }
    }
}

@Composable
fun ProductSearchBar(onClick: () -> Unit, modifier: Modifier = Modifier) {
    // This row accepts no typing. The whole row only forwards taps to onClick.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.small)
            .border(1.dp, AppPalette.border, AppShapes.small)
            .clickable(onClick = onClick)
            .heightIn(min = 46.dp)
            .padding(horizontal = 14.dp),
        horizontalArrangement = Arrangement.spacedBy(9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(
            Icons.Default.Search,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = AppPalette.textMuted
        )
        Text(
            text = "Buscar producto para agregar…",
            color = AppPalette.textMuted,
            style = AppTypography.body
        )
    }
}

@Composable
fun CartItemRow(
    line: CartItem,
    onEdit: () -> Unit,
    onRemove: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The row itself is not clickable. Only the two icon buttons at the end react to taps.
    Row(
        modifier = modifier
            .fillMaxWidth()
            .clip(AppShapes.medium)
            .border(1.dp, AppPalette.border, AppShapes.medium)
            .padding(start = 14.dp, top = 12.dp, end = 6.dp, bottom = 12.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all the width left after the total and the two buttons
        // are measured. Long product names therefore shrink this column, not the price or the
        // actions.
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = line.productName,
                color = AppPalette.primary,
                fontWeight = FontWeight.SemiBold,
                style = AppTypography.body
            )
            // Cantidad en la presentación, su equivalente en la unidad base y el costo unitario
            Text(
                text = formatQuantity(line.expectedQuantity) + " " + line.unit + " = " +
                    formatQuantity(line.quantityExpectedBase) + " " + line.baseUnit + " · " +
                    formatMoney(line.unitCostCents) + " c/u",
                color = AppPalette.textMuted,
                style = AppTypography.caption
            )
        }

        // The total is the line's own computeTotalCostCents.
        Text(
            text = formatMoney(line.computeTotalCostCents()),
            color = AppPalette.primary,
            fontWeight = FontWeight.Bold,
            style = AppTypography.title
        )

        // Neither callback receives the line. The caller must capture which cart item it refers to
        // when it builds the lambda.
        IconButton(
            onClick = onEdit,
            modifier = Modifier.size(34.dp)
        ) {
            // The content description labels the icon-only button for screen readers. The Delete
            // button below does the same.
            Icon(Icons.Default.Edit, contentDescription = "Editar")
        }
        IconButton(
            onClick = onRemove,
            modifier = Modifier.size(34.dp)
        ) {
            Icon(Icons.Default.Delete, contentDescription = "Quitar")
        }
    }
}
