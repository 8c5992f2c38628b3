package com.brarolia.pos.stock.ui

import androidx.compose.c.a.a.a.d
import androidx.compose.c.a.b.N
import androidx.compose.c.a.b.az
import androidx.compose.c.a.b.b_2
import androidx.compose.c.a.b.t
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as AppColors
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.inventory2.BasketController
import com.brarolia.pos.inventory2.InventoryUiState
import com.brarolia.pos.shared.api.dto.StockLevelDto

/**
 * Builds the speed-dial actions once for both layouts. Each action appears only when its state
 * flag allows it, in this fixed order.
 */
@Composable
private fun MovementScreen(
    state: InventoryUiState,
    controller: BasketController,
    allowReturns: Boolean,
    allowWaste: Boolean,
) {
    val windowSize = LocalWindowSizeClass.current
    // The info-sheet flags live outside the layout branch, so both the compact speed dial and the
    // wide detail pane can open the same sheets.
    val showReturnInfo = remember { mutableStateOf(false) }
    val showWasteInfo = remember { mutableStateOf(false) }
    val onReturnLocked = { showReturnInfo.value = true }
    val onWasteLocked = { showWasteInfo.value = true }
    val actions = buildList {
        if (state.canRegisterEntry) add(
            SpeedDialAction(
                label = "Registrar entrada",
                icon = b_2.a(Icons.Default),
                onClick = { controller.selectPurchaseMode() },
            )
        )
        if (state.canAdjust) add(
            SpeedDialAction(
                label = "Ajuste",
                icon = az.a(Icons.Default),
                onClick = { controller.selectAdjustmentMode() },
            )
        )
        // Returns are listed even when not allowed. They are marked locked, and tapping them opens
        // the info sheet instead of the controller flow.
        if (state.canRegisterReturn) add(
            SpeedDialAction(
                label = "Devolución",
                icon = d.a(Icons.AutoMirrored.Filled),
                locked = !allowReturns,
                onClick = {
                    if (allowReturns) controller.openCustomerReturn() else onReturnLocked()
                },
            )
        )
        // Waste follows the same locked pattern as returns and is also flagged destructive.
        if (state.canRegisterWaste) add(
            SpeedDialAction(
                label = "Merma",
                icon = t.a(Icons.Default),
                destructive = true,
                locked = !allowWaste,
                onClick = {
                    if (allowWaste) controller.openWaste() else onWasteLocked()
                },
            )
        )
        if (state.canRegisterInternalConsumption) add(
            SpeedDialAction(
                label = "Consumo interno",
                icon = N.a(Icons.Default),
                onClick = { controller.openInternalConsumption() },
            )
        )
    }

    if (windowSize.isCompact) {
        // Compact layouts show one section at a time; wider ones split list and detail.
        when {
            state.inventoryMovement != null -> InventoryMovementSection(state, controller)
            state.waste != null -> WasteSection(state, controller)
            state.internalConsumption != null -> InternalConsumptionSection(state, controller)
            state.customerReturn != null -> CustomerReturnSection(state, controller)
            state.stockHistory != null -> StockHistory(state, controller)
            else -> {
                // This selection is remembered only inside this branch. Opening any section
                // removes it from composition, so the selection resets.
                val selectedStockItem = remember { mutableStateOf<StockLevelDto?>(null) }
                StockScreen(
                    state,
                    controller,
                    actions = actions,
                    onItemClick = { selectedStockItem.value = it },
                    historyRefreshKey = null,
                    showInlineCards = false,
                )
                val selectedItem = selectedStockItem.value
                if (selectedItem != null) {
                    // Every top-bar action clears the selection, so the bar closes after a choice.
                    StockLevelTopBar(
                        item = selectedItem,
                        loading = state.isLoading,
                        onMovementClick = {
                            controller.onStockItemTapped(selectedItem)
                            selectedStockItem.value = null
                        },
                        onAdjustClick = {
                            controller.onStockItemAdjusted(selectedItem)
                            selectedStockItem.value = null
                        },
                        onCancelClick = {
                            selectedStockItem.value = null
                        },
                    )
                }
            }
        }
    } else {
        Row(modifier = Modifier.fillMaxSize()) {
            val isMedium = windowSize.isMedium
            // Medium windows get a fixed 392dp list and give the rest to the detail pane. Wider
            // windows split 42/58 by weight.
            val listModifier = if (isMedium) {
                Modifier.width(392.dp).fillMaxHeight()
            } else {
                Modifier.weight(0.42f).fillMaxHeight()
            }
            val detailModifier = if (isMedium) {
                Modifier.weight(1f).fillMaxHeight()
            } else {
                Modifier.weight(0.58f).fillMaxHeight()
            }
            Box(modifier = listModifier) {
                StockScreen(
                    state,
                    controller,
                    actions = actions,
                    onItemClick = { controller.selectStockItem(it) },
                    historyRefreshKey = state.stockHistory?.productId,
                    showInlineCards = true,
                )
            }
            // A 1dp divider separates the list and detail panes.
            Box(modifier = Modifier.width(1.dp).fillMaxHeight().background(AppColors.divider))
            Box(modifier = detailModifier) {
                MovementDetailPane(
                    state,
                    controller,
                    allowReturns,
                    allowWaste,
                    { showReturnInfo.value = true },
                    { showWasteInfo.value = true },
                )
            }
        }
    }

    // Dismissing a sheet clears its flag, which removes the sheet on the next recomposition.
    if (showReturnInfo.value) {
        alertSheet(
            emojiIcon = "↩️",
            title = "Registra devoluciones",
            description = "Lleva el control de lo que regresan tus clientes. Cada movimiento queda en tu historial y ajusta inventario y caja.",
            onDismiss = {
                showReturnInfo.value = false
            },
        )
    }
    if (showWasteInfo.value) {
        alertSheet(
            emojiIcon = "🗑️",
            title = "Registra merma",
            description = "Lleva el control de lo que se pierde o caduca. Cada movimiento queda en tu historial.",
            onDismiss = {
                showWasteInfo.value = false
            },
        )
    }
}
