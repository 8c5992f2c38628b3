package com.brarolia.pos.stock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.ShowDialog
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.inventory2.BasketController
import com.brarolia.pos.inventory2.InventoryUiState
import com.brarolia.pos.inventory2.MinimumsEvents
import com.brarolia.pos.shared.api.dto.StockLevelDto

// Emits the minimums editor header row followed by the list of items.
@Composable
private fun MinimumsContent(
    uiState: InventoryUiState,
    basket: BasketController
) {
    // ============ HEADER ROW ============
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(PosPalette.infoBg)
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        IconButton(
            onClick = { basket.onSecondaryAction() }
        ) {
            // The auto-mirrored arrow flips in right-to-left layouts.
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = "Atrás",
                tint = PosPalette.carbon,
                modifier = Modifier.size(24.dp)
            )
        }

        // weight(1f) gives the title column all the width left over, which pushes the save button
        // to the end of the row.
        Column(
            modifier = Modifier.weight(1f)
        ) {
            Text(
                text = "Editar mínimos",
                color = PosPalette.carbon,
                style = PosTypography.captionTextStyle.copy(
                    fontWeight = androidx.compose.ui.text.font.FontWeight.Bold
                )
            )
            // The count is the size of the whole minimumItems list, not just the rows visible on
            // screen.
            Text(
                text = "${uiState.minimumItems.size} productos",
                color = PosPalette.steel,
                style = PosTypography.labelTextStyle
            )
        }

        // Save is disabled while a save is in progress, so repeated taps can't start a second
        // save.
        PosButton(
            text = "Guardar",
            onClick = { basket.onTertiaryAction() },
            style = ButtonStyle.Primary,
            enabled = !uiState.isSaving
        )
    }

    // ============ ITEMS LIST ============
    LazyColumn(
        modifier = Modifier.fillMaxSize()
    ) {
        // Items are not given a key, so Compose ties each row to its index; if entries are
        // inserted, removed or reordered, any remembered state in a row stays with its old
        // position.
        items(uiState.minimumItems) { item ->
            stockLevelRow(
                item = item,
                onMinimumsClick = { basket.onMinimumsItemClick(item) }
            )
        }
    }
}

// ============================================================================
// STOCK LEVEL TOP BAR
// ============================================================================
@Composable
private fun StockLevelTopBar(
    item: StockLevelDto,
    isBusy: Boolean,
    onMinimums: () -> Unit,
    onSave: () -> Unit,
    onCancel: () -> Unit
) {
    // The title falls back to "Producto" when productName is null.
    ShowDialog(
        dismissAction = onCancel,
        title = item.productName ?: "Producto",
        actionButtonsContent = {
            actionButtons(
                onSave = onSave,
                isBusy = isBusy,
                onMinimums = onMinimums
            )
        }
    )
}

// ============================================================================
// MINIMUMS SCREEN BAR
// ============================================================================
@Composable
private fun MinimumsScreenBar(
    event: MinimumsEvents,
    basket: BasketController
) {
    // Dismissing the dialog passes null to onDetailClick instead of calling a close callback.
    ShowDialog(
        dismissAction = {basket.onDetailClick(null)},
        actionButtonsContent = {
            itemActionButtons(
                basket = basket,
                event = event
            )
        }
    )
}
