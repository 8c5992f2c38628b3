package com.brarolia.pos.customer.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State as ComposeState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.TableHeaderBlock
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.feature.customer.data.CustomerAggregates
import com.brarolia.pos.customer.SaleSummary
import com.brarolia.pos.customer.model.CustomerViewModel
import com.brarolia.pos.customer.model.DetailState
import com.brarolia.pos.customer.model.State
import com.brarolia.pos.postsale.PrintPreviewViewModel
import com.brarolia.pos.shared.api.dto.CustomerDto

// Scaffold body: lays out the customer list inside the padding given by the scaffold.
@Composable
private fun CustomerContent(
    isEditing: Boolean,
    viewModel: CustomerViewModel,
    state: ComposeState<State>,
    printViewModel: PrintPreviewViewModel,
    paddingValues: PaddingValues
) {
    Box(modifier = Modifier.padding(paddingValues).fillMaxSize()) {
        // The search callback reads state.value.query when it runs, so it searches the current
        // query rather than the one at composition time.
        CustomerListPane(
            state.value,
            isEditing,
            { viewModel.onQueryChange(it) },
            { viewModel.loadMore() },
            { viewModel.selectCustomer(it) },
            { viewModel.startEdit(it) },
            { viewModel.requestDelete(it) },
            { viewModel.startCreate() },
            { viewModel.search(state.value.query) },
            { viewModel.closeDetail() },
            { printViewModel.print(it) }
        )
    }
}

@Composable
private fun RowScope.CustomerActions(
    canEdit: Boolean,
    onEdit: () -> Unit,
    onBack: () -> Unit,
    customer: CustomerDto
) {
    // The weighted row takes all free width, which pushes the edit button to the end of the parent
    // row.
    Row(
        modifier = Modifier.weight(1f),
        verticalAlignment = Alignment.CenterVertically
    ) {
        PosButton(
            text = "<- Volver",
            onClick = onBack,
            style = ButtonStyle.Ghost
        )
        Spacer(modifier = Modifier.width(8.dp))
        Text(
            text = customer.name,
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.titleLarge
        )
    }
    // Without edit rights the button is left out entirely, not shown disabled.
    if (canEdit) {
        PosButton(
            text = "Editar",
            onClick = onEdit,
            style = ButtonStyle.Secondary
        )
    }
}

/**
 * Extends RowScope so the three blocks can each take weight 1f and split the caller's row into
 * equal thirds.
 */
@Composable
private fun RowScope.CustomerStatsSection(
    aggregates: CustomerAggregates?
) {
    // A null aggregate shows as a zero total and zero purchases rather than leaving the blocks
    // empty.
    TableHeaderBlock(
        label = "Total comprado",
        value = MoneyFormatter.format(aggregates?.totalCents ?: 0L),
        modifier = Modifier.weight(1f)
    )
    TableHeaderBlock(
        label = "Compras",
        value = (aggregates?.purchaseCount ?: 0L).toString(),
        modifier = Modifier.weight(1f)
    )
    TableHeaderBlock(
        label = "Última visita",
        value = formatDate(aggregates?.lastPurchaseAt),
        modifier = Modifier.weight(1f)
    )
}

@Composable
private fun LoadMoreButton(state: DetailState, onLoadMore: () -> Unit) {
    Box(
        modifier = Modifier.fillMaxWidth().padding(8.dp),
        contentAlignment = Alignment.Center
    ) {
        // Disabling the button while a page loads stops repeated taps from starting more loads
        // before the first one finishes.
        PosButton(
            text = if (state.loadingMore) "Cargando..." else "Cargar más",
            onClick = onLoadMore,
            style = ButtonStyle.Secondary,
            enabled = !state.loadingMore
        )
    }
}

private fun LazyListScope.customerItems(
    state: State,
    canEdit: Boolean,
    onSelect: (CustomerDto) -> Unit,
    onEdit: (CustomerDto) -> Unit,
    onDelete: (CustomerDto) -> Unit
) {
    // Keying by id keeps each row's state with its customer when the list changes; ids must be
    // unique within the list, because Compose rejects duplicate keys in a lazy list.
    items(state.customers, key = { it.id }) { customer ->
        CustomerRow(
            customer,
            canEdit,
            { onSelect(customer) },
            { onEdit(customer) },
            { onDelete(customer) }
        )
    }
}

private fun LazyListScope.purchaseItems(
    state: DetailState,
    onPurchaseClick: (SaleSummary) -> Unit,
    onLoadMore: () -> Unit
) {
    // Purchase ids serve as keys, so they must be unique within the loaded pages.
    items(state.purchases, key = { it.id }) { purchase ->
        PurchaseRow(purchase, onPurchaseClick)
    }
    // The load-more row is only shown while more purchases remain.
    if (state.hasMore) {
        item {
            LoadMoreButton(state, onLoadMore)
        }
    }
}
