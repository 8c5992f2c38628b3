package com.brarolia.pos.promotion.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.ui.components.PosTextField as SearchBar
import com.brarolia.pos.inventory.ProductLite
import com.brarolia.pos.promotion.CategoryOption
import com.brarolia.pos.promotion.editor.PromotionStore
import com.brarolia.pos.promotion.editor.PromotionStore.PromotionAction
import com.brarolia.pos.promotion.editor.PromotionStore.PromotionFormState

// Promotion form fields, the actions they dispatch, and the category list with its selection.
object CategoryScreens {

    @Composable
    private fun NoteSection(state: PromotionFormState, store: PromotionStore, enabled: Boolean) {
        // Renders only the discount type field.
        DiscountTypeField(state, store, enabled)
    }

    @Composable
    private fun ErrorSection(state: PromotionFormState, store: PromotionStore, enabled: Boolean) {
        // Renders only the target type field.
        TargetTypeField(state, store, enabled)
    }

    @Composable
    private fun BindPromotionActions(
        state: PromotionFormState,
        list: List<CategoryOption>,
        store: PromotionStore,
        enabled: Boolean,
        flag: MutableState<Boolean>
    ) {
        // Built once and kept for the life of this composition, so CategoryPicker gets the same
        // opener on every recomposition. Unlike openIfEnabled, it does not check enabled.
        val openDialog = remember { { flag.value = true } }
        CategoryPicker(state, list, store, enabled, openDialog)
    }

    private fun onNameChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.NameChanged(value))
    }

    private fun onCodeChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.CodeChanged(value))
    }

    private fun onPriorityChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.PriorityChanged(value))
    }

    private fun onLimitChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.UsesLimitChanged(value))
    }

    private fun onCapChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.DiscountCapChanged(value))
    }

    // Deletes the edited promotion if it has already been saved, then clears the form.
    private fun onDeleteConfirmed(state: PromotionFormState, store: PromotionStore) {
        // The id is read into a local before any dispatch, so Delete always gets the id the form
        // showed when confirmed.
        val promotionId = state.id
        // A form with no id has never been saved, so there is nothing to delete and only the reset
        // below runs.
        if (promotionId != null) {
            store.dispatch(PromotionAction.DeletePromotion(promotionId))
        }
        // Reset runs in both cases, after Delete, so the form always ends up cleared.
        store.dispatch(PromotionAction.Reset)
    }

    private fun resetForm(store: PromotionStore) {
        store.dispatch(PromotionAction.Reset)
    }

    private fun deactivate(store: PromotionStore) {
        store.dispatch(PromotionAction.ActiveChanged(false))
    }

    /**
     * Dismissing sends an explicit false rather than leaving the active flag as it was.
     */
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

    /**
     * When disabled, the selection is dropped and the form keeps its current type.
     */
    private fun onTypeSelected(enabled: Boolean, store: PromotionStore, value: String) {
        if (enabled) {
            store.dispatch(PromotionAction.TypeSelected(value))
        }
    }

    /**
     * When disabled, the selection is dropped and the form keeps its current scope.
     */
    private fun onScopeSelected(enabled: Boolean, store: PromotionStore, value: String) {
        if (enabled) {
            store.dispatch(PromotionAction.ScopeChanged(value))
        }
    }

    private fun onMinAmountChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.MinAmountChanged(value))
    }

    /**
     * Does nothing when disabled, so a read-only form never opens the menu.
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
     * Takes a CategoryOption and sends its id, not the whole option.
     */
    private fun selectCategory(store: PromotionStore, item: CategoryOption, flag: MutableState<Boolean>) {
        // The menu is closed before the selection is dispatched, so a click always dismisses it
        // even as the store updates the form.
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
        // Each option gets a callback keyed on store and item; it is rebuilt only when one of
        // those changes.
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

    /**
     * Sends a fixed literal rather than user input; the same value goes through TypeSelected as in
     * onTypeSelected.
     */
    private fun selectPercentageType(store: PromotionStore) {
        store.dispatch(PromotionAction.TypeSelected("PERCENTAGE"))
    }

    private fun selectFixedAmountType(store: PromotionStore) {
        store.dispatch(PromotionAction.TypeSelected("FIXED_AMOUNT"))
    }

    private fun onLowerBoundChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.MinAmountChanged(value))
    }

    /**
     * Sends a fixed literal through ScopeChanged, the same action onScopeSelected uses.
     */
    private fun selectProductScope(store: PromotionStore) {
        store.dispatch(PromotionAction.ScopeChanged("PRODUCT"))
    }

    private fun selectCategoryScope(store: PromotionStore) {
        store.dispatch(PromotionAction.ScopeChanged("CATEGORY"))
    }

    private fun onProductQueryChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.ProductQueryChanged(value))
    }

    private fun selectTarget(store: PromotionStore, product: ProductLite) {
        store.dispatch(PromotionAction.PromotionSelectedEvent(product))
    }

    private fun onLabelChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.NameChanged(value))
    }

    private fun onSkuChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.CodeChanged(value))
    }

    private fun onRowPriorityChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.PriorityChanged(value))
    }

    private fun onUsesLimitChanged(store: PromotionStore, value: String) {
        store.dispatch(PromotionAction.UsesLimitChanged(value))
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

    /**
     * Cancelling sends an explicit false rather than leaving the active flag as it was.
     */
    private fun cancelTurnOn(store: PromotionStore) {
        store.dispatch(PromotionAction.ActiveChanged(false))
    }

    /**
     * Each field takes weight 1f, so the three split the row width equally.
     */
    @Composable
    private fun RowScope.PromotionFieldsForm(
        state: PromotionFormState,
        store: PromotionStore,
        enabled: Boolean
    ) {
        SearchBar(
            value = state.priority,
            onValueChange = remember(store) { { value: String -> onRowPriorityChanged(store, value) } },
            modifier = Modifier.weight(1f),
            label = "Prioridad",
            enabled = enabled
        )
        SearchBar(
            value = state.usesLimit,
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
