package com.brarolia.pos.customer.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.customer.CustomerAggregates2
import com.brarolia.pos.feature.customer.data.CustomerFilter
import com.brarolia.pos.customer.model.CustomerViewModel
import com.brarolia.pos.shared.api.dto.CustomerDto

@Composable
private fun ContentWrapper(aggregates: CustomerAggregates2) {
    SalesCard(aggregates)
}

@Composable
private fun CustomerListSection(
    state: CustomerViewModel.State,
    selectedOnly: Boolean,
    onSelect: (CustomerDto) -> Unit,
    onEdit: () -> Unit,
    onToggle: (CustomerDto) -> Unit,
    onDelete: (CustomerDto) -> Unit,
    onCopy: (CustomerDto) -> Unit,
    onBack: () -> Unit,
    onRetry: () -> Unit,
    onReload: () -> Unit,
    onFilter: (String) -> Unit,
) {
    CustomerScreenContent(state, selectedOnly, onSelect, onEdit, onToggle, onDelete, onCopy, onBack, onRetry, onReload, onFilter)
}

/**
 * Runs first before second, so onDismiss closes the sheet before the action starts. If first
 * throws, second never runs.
 */
private fun invokeBoth(
    first: () -> Unit,
    second: () -> Unit,
) {
    first()
    second()
}

private fun invokeBothAlt(
    first: () -> Unit,
    second: () -> Unit,
) {
    first()
    second()
}

private fun invokeBothThird(
    first: () -> Unit,
    second: () -> Unit,
) {
    first()
    second()
}

private fun onSelectedChanged(
    onSelect: (CustomerDto) -> Unit,
    dto: CustomerDto,
) {
    onSelect(dto)
}

private fun notifyCustomer(
    onSelect: (CustomerDto) -> Unit,
    dto: CustomerDto,
) {
    onSelect(dto)
}

/**
 * Null stands for no selected customer.
 */
private fun resetCustomerSelection(selected: MutableState<CustomerDto?>) {
    setSelectedCustomer(selected, null)
}

private fun selectedCustomer(selected: MutableState<CustomerDto?>): CustomerDto? = selected.value

private fun setSelectedCustomer(
    selected: MutableState<CustomerDto?>,
    dto: CustomerDto?,
) {
    selected.value = dto
}

/**
 * Returned as Any so that it fits the key parameter of items.
 */
private fun customerKey(dto: CustomerDto): Any = dto.id

private fun LazyListScope.customerItems(
    state: CustomerViewModel.State,
    onSelect: (CustomerDto) -> Unit,
    selectedOnly: Boolean,
    selected: MutableState<CustomerDto?>,
) {
    // Rows are keyed by id, so scroll position and row state follow a customer when the list
    // reorders. Ids must be unique within state.customers, because Compose rejects a duplicate key
    // in one list.
    items(state.customers, key = { customerKey(it) }) { customer ->
        CustomerRow2(
            customer,
            selectedOnly,
            { onSelectedChanged(onSelect, customer) },
            { setSelectedCustomer(selected, customer) },
            { notifyCustomer(onSelect, customer) },
        )
    }
}

@Composable
private fun CustomerListPaneSection(
    state: CustomerViewModel.State,
    selectedOnly: Boolean,
    onSelect: (CustomerDto) -> Unit,
    onEdit: () -> Unit,
    onToggle: (CustomerDto) -> Unit,
    onDelete: (CustomerDto) -> Unit,
    onCopy: (CustomerDto) -> Unit,
) {
    CustomerListPane(state, selectedOnly, onSelect, onEdit, onToggle, onDelete, onCopy)
}

private fun customerKeyAlt(dto: CustomerDto): Any = dto.id

private fun LazyListScope.namedCustomerItems(
    state: CustomerViewModel.State,
    title: String,
    onSelect: (CustomerDto) -> Unit,
) {
    // Uses the same id key as customerItems, so the same uniqueness rule applies.
    items(state.customers, key = { customerKeyAlt(it) }) { customer ->
        CustomerNamedRow(customer, title) { onSelect(customer) }
    }
}

// Sheet body: customer name followed by the edit and activate/deactivate actions.
@Composable
private fun ColumnScope.CustomerActionsContent(
    dto: CustomerDto,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        Text(
            text = dto.name,
            modifier = Modifier.padding(horizontal = 20.dp, vertical = 8.dp),
            style = PosTypography.title.copy(color = PosColors.textPrimary, fontWeight = FontWeight.SemiBold),
        )
        // Every sheet action dismisses the sheet before it runs its callback.
        ActionButton(Icons.Default.Edit, "Editar", PosColors.textPrimary) { invokeBoth(onDismiss, onEdit) }
        // Only one of the two toggle actions is shown. Both call the same onToggle, so the label
        // and colour show the current isActive state and not a separate operation.
        if (dto.isActive) {
            ActionButton(Icons.Default.Block, "Desactivar", PosColors.danger) { invokeBothAlt(onDismiss, onToggle) }
        } else {
            ActionButton(Icons.Default.CheckCircle, "Activar", PosColors.textPrimary) { invokeBothThird(onDismiss, onToggle) }
        }
    }
}

@Composable
private fun CustomerActionsWrapper(
    dto: CustomerDto,
    onDismiss: () -> Unit,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
) {
    CustomerActions(dto, onDismiss, onEdit, onToggle)
}

@Composable
private fun ActionButtonWrapper(
    icon: ImageVector,
    label: String,
    color: Color,
    onClick: () -> Unit,
) {
    ActionButton(icon, label, color, onClick)
}

private fun applyFilter(
    onFilter: (String) -> Unit,
    filter: CustomerFilter,
) {
    // Only the filter's string value reaches the callback, so the receiver gets the value and not
    // the CustomerFilter itself.
    onFilter(filter.value)
}

@Composable
private fun CustomerFormSection(
    form: CustomerViewModel.Form,
    saving: Boolean,
    onSave: () -> Unit,
    onCancel: () -> Unit,
    onDismiss: () -> Unit,
    onChange: (CustomerViewModel.Form) -> Unit,
) {
    CustomerForm(form, saving, onSave, onCancel, onDismiss, onChange)
}

@Composable
private fun CustomerBodySection(
    state: CustomerViewModel.State,
    selectedOnly: Boolean,
    onSelect: (CustomerDto) -> Unit,
    onEdit: () -> Unit,
    onToggle: (CustomerDto) -> Unit,
    onRetry: () -> Unit,
    onReload: () -> Unit,
    onFilter: (String) -> Unit,
) {
    CustomerBody(state, selectedOnly, onSelect, onEdit, onToggle, onRetry, onReload, onFilter)
}

@Composable
private fun CustomerNamedListSection(
    state: CustomerViewModel.State,
    selectedOnly: Boolean,
    title: String,
    onSelect: (CustomerDto) -> Unit,
    onEdit: (CustomerDto) -> Unit,
) {
    CustomerNamedList(state, selectedOnly, title, onSelect, onEdit)
}

fun selectedCustomerIndex(selected: MutableState<Int>): Int = readCount(selected)

fun setSelectedIndex(selected: MutableState<Int>, index: Int) {
    selected.value = index
}

@Composable
fun CustomerRow2Access(
    dto: CustomerDto,
    selectedOnly: Boolean,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDelete: () -> Unit,
) {
    CustomerRow2(dto, selectedOnly, onEdit, onToggle, onDelete)
}

/**
 * This public entry point writes the same state that setSelectedCustomer writes. Passing null
 * clears the selection.
 */
fun updateSelectedCustomer(
    selected: MutableState<CustomerDto?>,
    dto: CustomerDto?,
) {
    setSelectedCustomer(selected, dto)
}
