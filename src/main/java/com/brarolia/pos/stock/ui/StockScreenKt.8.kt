package com.brarolia.pos.stock.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.inventory2.BasketController
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.shared.api.dto.StockLevelDto

// Stock screen helpers: they set flags, selections and search text, route user actions
// to the basket controller and build the product list content.
private fun onProductTapped(
    viewModel: PrintPreviewViewModel,
    sheetState: BasketController.AlertSheetHost.AlertSheetState,
    selectedSheet: MutableState<BasketController.AlertSheetHost.AlertSheetState?>,
) {
    // The reprint uses the sale id from the tapped sheet state, and the selection is cleared only
    // after the action has been handed to the view model.
    viewModel.handleAction(PrintPreviewViewModel.PreviewAction.Reprint(sheetState.saleId))
    setSelectedProduct(selectedSheet, null)
}

private fun clearSelectedProduct(selectedSheet: MutableState<BasketController.AlertSheetHost.AlertSheetState?>) {
    setSelectedProduct(selectedSheet, null)
}

/**
 * Reading value during composition subscribes the calling scope, so ProductListContent's Box
 * content recomposes when the inventory state changes.
 */
private fun unwrapState(uiState: State<BasketController.InventoryUiState>): BasketController.InventoryUiState {
    return uiState.value
}

private fun setSelectedProduct(
    selectedSheet: MutableState<BasketController.AlertSheetHost.AlertSheetState?>,
    sheetState: BasketController.AlertSheetHost.AlertSheetState?,
) {
    selectedSheet.value = sheetState
}

private fun readIntState2(state: State<Int>): Int {
    return state.value
}

@Composable()
private fun SnackbarContent(hostState: SnackbarHostState) {
    SnackbarHost(hostState = hostState, modifier = Modifier)
}

@Composable()
private fun ProductListContent(
    basketController: BasketController,
    primaryEnabled: Boolean,
    secondaryEnabled: Boolean,
    uiState: State<BasketController.InventoryUiState>,
    padding: PaddingValues,
) {
    // Padding is applied before background, so the white fill covers only the inset area and not
    // the scaffold padding.
    Box(
        modifier = Modifier.fillMaxWidth().padding(padding).background(color = PosPalette.White),
        contentAlignment = Alignment.Center,
        propagateMinConstraints = false,
    ) {
        // Both enable flags are passed through unchanged, and MovementScreen decides what they
        // control.
        MovementScreen(unwrapState(uiState), basketController, primaryEnabled, secondaryEnabled)
    }
}

private fun enableFilter(flag: MutableState<Boolean>) {
    setFlag(flag, true)
}

private fun enableSort(toggle: MutableState<Boolean>) {
    setToggle(toggle, true)
}

private fun setStockSelection(selectedStock: MutableState<StockLevelDto?>, dto: StockLevelDto) {
    setStockChoice(selectedStock, dto)
}

private fun onStockItemTapped(basketController: BasketController, dto: StockLevelDto, selectedStock: MutableState<StockLevelDto?>) {
    // The label falls back from productName to sku to productId, so OpenProduct always gets a
    // non-null name; with no name and sku "A1", "A1" is sent.
    basketController.onEvent(BasketController.ReturnEvent.OpenProduct(dto.productId, dto.productName ?: dto.sku ?: dto.productId))
    // The event is sent before the selection is cleared, so the controller receives the tapped
    // item before the selected stock becomes null.
    clearStockSelection(selectedStock)
}

private fun onStockItemAdjusted(basketController: BasketController, dto: StockLevelDto, selectedStock: MutableState<StockLevelDto?>) {
    basketController.onEvent(BasketController.ReturnEvent.StockSelected(dto))
    clearStockSelection(selectedStock)
}

private fun clearStockSelection(selectedStock: MutableState<StockLevelDto?>) {
    setStockChoice(selectedStock, null)
}

private fun openProductDetails(basketController: BasketController, dto: StockLevelDto) {
    basketController.onEvent(BasketController.ReturnEvent.OpenProduct(dto.productId, dto.productName ?: dto.sku ?: dto.productId))
}

private fun enableHistory(flag: MutableState<Boolean>) {
    setFlag(flag, true)
}

private fun enableReview(toggle: MutableState<Boolean>) {
    setToggle(toggle, true)
}

private fun disableFilter(flag: MutableState<Boolean>) {
    setFlag(flag, false)
}

private fun disableSort(toggle: MutableState<Boolean>) {
    setToggle(toggle, false)
}

/**
 * This writes straight into the caller's MutableState, which triggers recomposition of every
 * reader of that flag.
 */
private fun setFlag(flag: MutableState<Boolean>, value: Boolean) {
    flag.value = value
}

private fun setToggle(toggle: MutableState<Boolean>, value: Boolean) {
    toggle.value = value
}

/**
 * Passing null clears the stock selection; both setStockSelection and clearStockSelection route
 * through here.
 */
private fun setStockChoice(selectedStock: MutableState<StockLevelDto?>, dto: StockLevelDto?) {
    selectedStock.value = dto
}

private fun selectPurchaseMode(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.ModeSelected(BasketController.MovementType.PURCHASE))
}

private fun selectAdjustmentMode(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.ModeSelected(BasketController.MovementType.ADJUSTMENT))
}

/**
 * When useController is false, the controller never receives Confirm; only the fallback runs.
 */
private fun confirmOrRun(useController: Boolean, basketController: BasketController, fallback: () -> Unit) {
    if (useController) {
        basketController.onEvent(BasketController.ReturnEvent.Confirm)
    } else {
        fallback.invoke()
    }
}

/**
 * The same split applies here: false runs only the fallback, and no Cancel event is sent.
 */
private fun cancelOrRun(useController: Boolean, basketController: BasketController, fallback: () -> Unit) {
    if (useController) {
        basketController.onEvent(BasketController.ReturnEvent.Cancel)
    } else {
        fallback.invoke()
    }
}

private fun requestRefresh(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.Refresh)
}

private fun switchToPurchase(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.ModeSelected(BasketController.MovementType.PURCHASE))
}

private fun switchToAdjustment(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.ModeSelected(BasketController.MovementType.ADJUSTMENT))
}

private fun dismissOrRun(useController: Boolean, basketController: BasketController, fallback: () -> Unit) {
    if (useController) {
        basketController.onEvent(BasketController.ReturnEvent.Confirm)
    } else {
        fallback.invoke()
    }
}

private fun saveOrRun(useController: Boolean, basketController: BasketController, fallback: () -> Unit) {
    if (useController) {
        basketController.onEvent(BasketController.ReturnEvent.Cancel)
    } else {
        fallback.invoke()
    }
}

private fun selectStockItem(basketController: BasketController, dto: StockLevelDto) {
    basketController.onEvent(BasketController.ReturnEvent.StockSelected(dto))
}

private fun updateSearchQuery(basketController: BasketController, query: String) {
    basketController.onEvent(BasketController.ReturnEvent.FolioChanged(query))
}

private fun clearSearch(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.ReturnDismissed)
}

private fun openStockHistory(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.OpenHistory)
}

private fun setSearchText(basketController: BasketController, query: String) {
    basketController.onEvent(BasketController.ReturnEvent.SearchChanged(query))
}

private fun clearSearchText(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.SearchChanged(""))
}

/**
 * Filter and category changes are sent as events rather than being set on local state, so the
 * controller owns the current filter.
 */
private fun setStockFilter(basketController: BasketController, filter: BasketController.MovementTypeFilter) {
    basketController.onEvent(BasketController.ReturnEvent.FilterChanged(filter))
}

private fun setSortOrder(basketController: BasketController, category: BasketController.CategoryFilter) {
    basketController.onEvent(BasketController.ReturnEvent.CategoryChanged(category))
}

@Composable()
private fun ClearSearchButton(basketController: BasketController) {
    // Keyed on basketController, the click lambda is reused across recompositions and rebuilt only
    // when a different controller instance is passed in.
    IconButton(onClick = remember(basketController) { { clearSearchText(basketController) } }) {
        // A null contentDescription leaves the button without a label for accessibility services.
        Icon(imageVector = Icons.Default.Clear, contentDescription = null)
    }
}

private fun resetToPurchase(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.ModeSelected(BasketController.MovementType.PURCHASE))
}

/**
 * Two separate events are sent, search first and then the filter reset to ALL, so the controller
 * sees the cleared query before the filter changes.
 */
private fun resetSearchAndFilter(basketController: BasketController) {
    basketController.onEvent(BasketController.ReturnEvent.SearchChanged(""))
    basketController.onEvent(BasketController.ReturnEvent.FilterChanged(BasketController.MovementTypeFilter.ALL))
}
