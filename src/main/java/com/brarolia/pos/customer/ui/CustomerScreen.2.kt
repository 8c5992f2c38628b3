package com.brarolia.pos.customer.ui

import androidx.compose.c.a.b.E
import androidx.compose.c.a.b.ao
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.StatusBanner as EmptyState
import com.brarolia.pos.core.ui.components.AlertLevel as EmptyStateVariant
import com.brarolia.pos.core.ui.components.SkeletonList as LoadingSkeletonList
import com.brarolia.pos.core.ui.components.SearchBar as SearchField
import com.brarolia.pos.core.theme.EnaroPalette as AppColors
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.customer.model.CustomerViewModel
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.shared.api.dto.CustomerDto

// Search bar, empty states, result count and the customer list.
@Composable
private fun CustomerNamedListSection(
    state: CustomerViewModel.State,
    isSearching: Boolean,
    query: String,
    onQueryChange: (String) -> Unit,
    onSelect: (CustomerDto) -> Unit,
) {
    Column(modifier = Modifier.fillMaxSize()) {
        SearchField(
            query = state.query,
            onQueryChange = onQueryChange,
            placeholder = "Buscar por nombre o teléfono...",
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 12.dp),
            autoFocus = false,
        )

        // The column header is hidden while searching.
        if (!isSearching) {
            CustomerListHeader(
                modifier = Modifier
                    .padding(start = 12.dp, end = 12.dp, bottom = 8.dp),
            )
        }

        when {
            // The skeleton shows only while loading with nothing cached yet; a reload over an
            // existing list keeps the old rows on screen instead of flashing placeholders.
            state.loading && state.customers.isEmpty() -> {
                LoadingSkeletonList(Modifier.padding(12.dp), 7)
            }
            state.customers.isEmpty() -> {
                Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    // A query of only spaces counts as no search, so the "Sin clientes" empty
                    // state shows rather than "Sin resultados".
                    val isSearch = state.query.isNotBlank()
                    EmptyState(
                        if (isSearch) ao.a(Icons.Default) else E.a(Icons.Default),
                        title = if (isSearch) "Sin resultados" else "Sin clientes",
                        description = if (isSearch) "Prueba con otro nombre o teléfono." else "Agrega tu primer cliente.",
                        variant = if (isSearch) EmptyStateVariant.SearchEmpty else EmptyStateVariant.Empty,
                    )
                }
            }
            else -> {
                // The result count appears only for a non-blank query, matching the empty-state
                // rule above.
                if (state.query.isNotBlank()) {
                    // Plural suffix by count: 1 gives "1 resultado", 0 is never reached here, 5
                    // gives "5 resultados".
                    val label = "${state.customers.size} resultado" + if (state.customers.size == 1) "" else "s"
                    Text(
                        text = label,
                        style = AppTypography.caption.copy(color = AppColors.textSecondary),
                        modifier = Modifier.padding(start = 16.dp, bottom = 6.dp),
                    )
                }
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    verticalArrangement = Arrangement.spacedBy(2.dp),
                ) {
                    CustomerListItems(state, query, onSelect)
                }
            }
        }
    }
}

private fun onSearchChanged(vm: CustomerViewModel, text: String) = vm.dispatch(CustomerViewModel.Intent.Search(text))

/**
 * A null customer opens the form for a new record; onEditClick passes the row to edit instead.
 */
private fun onAddClick(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.OpenForm(null))

private fun onCustomerClick(vm: CustomerViewModel, dto: CustomerDto) = vm.dispatch(CustomerViewModel.Intent.OpenDetail(dto))

private fun onEditClick(vm: CustomerViewModel, dto: CustomerDto) = vm.dispatch(CustomerViewModel.Intent.OpenForm(dto))

/**
 * Sends the opposite of the current flag, so an active customer is deactivated and vice versa.
 */
private fun onToggleActive(vm: CustomerViewModel, dto: CustomerDto) = vm.dispatch(CustomerViewModel.Intent.ToggleActive(dto.id, !dto.isActive))

private fun onCloseDetailClick(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.CloseDetail)

private fun onPendingEditResult(formState: State<CustomerViewModel.State>, vm: CustomerViewModel) {
    // With no detail open, nothing is dispatched, so a pending edit result without a detail is
    // dropped.
    val detail = formState.value.detail
    if (detail != null) {
        vm.dispatch(CustomerViewModel.Intent.OpenForm(detail.customer))
    }
}

private fun onLoadMoreSales(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.LoadMoreSales)

private fun onReprintClick(vm: PrintPreviewViewModel, saleId: String) = vm.handleAction(PrintPreviewViewModel.PreviewAction.Reprint(saleId))

private fun onNameChanged(vm: CustomerViewModel, v: String) = vm.dispatch(CustomerViewModel.Intent.UpdateName(v))

private fun onPhoneChanged(vm: CustomerViewModel, v: String) = vm.dispatch(CustomerViewModel.Intent.UpdatePhone(v))

private fun onEmailChanged(vm: CustomerViewModel, v: String) = vm.dispatch(CustomerViewModel.Intent.UpdateEmail(v))

private fun onNotesChanged(vm: CustomerViewModel, v: String) = vm.dispatch(CustomerViewModel.Intent.UpdateNotes(v))

private fun onSubmitForm(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.SubmitForm)

private fun onCloseForm(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.CloseForm)

/**
 * Deactivation is sent only when the form carries an id, meaning an existing customer; a form with
 * a null id just closes. The toggle is dispatched before CloseForm, and the id comes from the form
 * passed in, not from later state.
 */
private fun onConfirmDialog(form: CustomerViewModel.FormState, vm: CustomerViewModel) {
    (form.id)?.let { vm.dispatch(CustomerViewModel.Intent.ToggleActive(it, false)) }
    vm.dispatch(CustomerViewModel.Intent.CloseForm)
}

private fun onConfirmUseExisting(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.ConfirmUseExisting)

private fun onDismissConflict(vm: CustomerViewModel) = vm.dispatch(CustomerViewModel.Intent.DismissConflict)

private fun noOp() {}

private fun ignore() {}

private fun onDismissPreview(vm: PrintPreviewViewModel) {
    vm.handleAction(PrintPreviewViewModel.PreviewAction.DismissPreview)
}

private fun readListState(state: State<CustomerViewModel.State>) = state.value

private fun readFormState(state: State<PrintPreviewViewModel.State>) = state.value

private fun readCount(count: MutableState<Int>) = count.value

@Composable
private fun SnackbarHostContent(state: SnackbarHostState) {
    SnackbarHost(state)
}
