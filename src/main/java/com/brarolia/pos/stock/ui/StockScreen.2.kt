package com.brarolia.pos.stock.ui

import androidx.compose.runtime.Composable
import com.brarolia.pos.inventory2.BasketController
import com.brarolia.pos.inventory2.InventoryUiState

// Picks which stock section or stock detail panel to show for the current state.
@Composable
private fun InventoryUiState.renderStockLevel(
    controller: BasketController,
    dismissConfirm: Boolean,
    saveConfirm: Boolean,
    onDismissAction: () -> Unit,
    onSaveAction: () -> Unit,
) {
    // A local copy lets the history branch smart-cast it to non-null, which a property read cannot
    // guarantee.
    val history = selectedHistory
    // Branch order sets priority: an open movement, waste, internal consumption or return section
    // is shown before any selected history, and only the first non-null one renders.
    when {
        inventoryMovement != null -> InventoryMovementSection(this, controller)
        waste != null -> WasteSection(this, controller)
        internalConsumption != null -> InternalConsumptionSection(this, controller)
        customerReturn != null -> CustomerReturnSection(this, controller)
        history != null -> {
            // Takes the first stock level matching the product; with no match, the placeholder is
            // shown instead.
            val stockLevel = stockLevels.firstOrNull { it.productId == history.productId }
            if (stockLevel != null) {
                StockDetailPanel(
                    stockLevel = stockLevel,
                    history = history,
                    dismissConfirm = dismissConfirm,
                    saveConfirm = saveConfirm,
                    canEdit = canEdit,
                    canDelete = canDelete,
                    canAdjust = canAdjust,
                    canRestock = canRestock,
                    isLoading = isLoading,
                    onSwitchToPurchase = { switchToPurchase(controller) },
                    onSwitchToAdjustment = { switchToAdjustment(controller) },
                    onDismiss = { dismissOrRun(dismissConfirm, controller, onDismissAction) },
                    onSave = { saveOrRun(saveConfirm, controller, onSaveAction) },
                    onSelectStock = { selectStockItem(controller, stockLevel) },
                    onQueryChange = { updateSearchQuery(controller, it) },
                    onClearQuery = { clearSearch(controller) },
                )
            } else {
                NoSelectionPlaceholder()
            }
        }
        else -> NoSelectionPlaceholder()
    }
}
