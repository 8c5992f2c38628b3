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
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.EnaroStateCta as BannerAction
import com.brarolia.pos.core.ui.components.AlertLevel as BannerIllustration
import com.brarolia.pos.core.ui.components.SearchBar as SearchBarWithPlaceholder
import com.brarolia.pos.core.ui.components.SkeletonList
import com.brarolia.pos.core.ui.components.StatusBanner
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.CustomerDto

@Composable
private fun CustomerList(
    state: CustomerListState,
    selectable: Boolean,
    onQueryChange: (String) -> Unit,
    onAdd: () -> Unit,
    onSelect: (CustomerDto) -> Unit,
    onEdit: (CustomerDto) -> Unit,
    onToggle: (CustomerDto) -> Unit,
) {
    // Cliente seleccionado para acciones administrativas (editar / activar-desactivar).
    var selectedCustomer by remember { mutableStateOf<CustomerDto?>(null) }

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            SearchBarWithPlaceholder(
                query = state.query,
                onQueryChange = onQueryChange,
                placeholder = "Buscar por nombre o teléfono...",
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 16.dp, vertical = 12.dp),
            )

            // La cabecera de la lista solo se muestra fuera del modo de seleccion.
            if (!selectable) {
                CustomerListHeader(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 8.dp))
            }

            // Cantidad de resultados cuando hay busqueda activa con datos
            if (state.query.isNotBlank() && state.customers.isNotEmpty()) {
                // The count is pluralised by hand, so 1 gives "1 resultado" and 3 gives "3
                // resultados".
                Text(
                    text = "${state.customers.size} resultado${if (state.customers.size == 1) "" else "s"}",
                    modifier = Modifier.padding(start = 18.dp, bottom = 4.dp),
                    style = PosTypography.caption.copy(color = PosColors.textSecondary),
                )
            }

            when {
                // The loading check must come before the empty check, or an empty banner would
                // flash during the first load. When rows already exist, a reload keeps them
                // visible instead of swapping in skeletons.
                state.loading && state.customers.isEmpty() ->
                    SkeletonList(items = 6, modifier = Modifier.padding(horizontal = 16.dp))
                state.customers.isEmpty() ->
                    Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                        // A blank query means no customers exist at all. Otherwise the search
                        // matched nothing. Only selection mode offers an add action in the banner.
                        if (state.query.isBlank()) {
                            StatusBanner(
                                icon = E.a(Icons.Default),
                                title = "Sin clientes registrados",
                                message = "Agrega tu primer cliente para asociarlo a tus ventas y llevar su historial.",
                                action = if (selectable) BannerAction("Nuevo cliente", onAdd) else null,
                            )
                        } else {
                            StatusBanner(
                                icon = ao.a(Icons.Default),
                                title = "Sin resultados",
                                message = "No encontramos clientes que coincidan con tu búsqueda.",
                                illustration = BannerIllustration.SearchEmpty,
                            )
                        }
                    }
                else ->
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 96.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Only selection mode hands a tapped row straight to onSelect. Otherwise a
                        // tap, and the row's own edit and toggle actions, only record the customer
                        // so the action sheet opens. The outer onEdit and onToggle are reached
                        // through that sheet alone. "selected" carries the screen mode, not a
                        // per-row state.
                        items(state.customers) { customer ->
                            CustomerRow2(
                                dto = customer,
                                selected = selectable,
                                onSelect = {
                                    if (selectable) onSelect(customer) else selectedCustomer = customer
                                },
                                onEdit = { selectedCustomer = customer },
                                onToggle = { selectedCustomer = customer },
                            )
                        }
                    }
            }
        }

        // The button appears only when rows are listed. With no customers, the banner carries the
        // add action instead. The list's 96dp bottom padding keeps the last row scrollable clear
        // of this button.
        if (selectable && state.customers.isNotEmpty()) {
            FloatingActionButton(
                onClick = onAdd,
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = PosColors.primary,
                contentColor = PosColors.surface,
            ) {
                Icon(Icons.Default.Add, contentDescription = null)
            }
        }
    }

    // The sheet stays on screen while selectedCustomer is non-null. Dismissing it resets the value
    // to null, and that is what closes it.
    selectedCustomer?.let { selected ->
        CustomerActions(
            dto = selected,
            onEdit = { onEdit(selected) },
            onToggle = { onToggle(selected) },
            onDismiss = { selectedCustomer = null },
        )
    }
}

@OptIn(ExperimentalMaterial3Api::class)
@Composable
private fun CustomerActions(
    dto: CustomerDto,
    onEdit: () -> Unit,
    onToggle: () -> Unit,
    onDismiss: () -> Unit,
) {
    // A swipe down or a tap outside the sheet goes through onDismiss, which clears the selection
    // in the caller.
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        containerColor = PosColors.surface,
    ) {
        CustomerActionsSheet(
            dto = dto,
            onEdit = onEdit,
            onToggle = onToggle,
            onDismiss = onDismiss,
        )
    }
}
