package com.brarolia.pos.customer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.SearchBar
import com.brarolia.pos.core.ui.components.StatusChip
import com.brarolia.pos.core.ui.components.StatusTone
import com.brarolia.pos.customer.model.CustomerViewModel
import com.brarolia.pos.shared.api.dto.CustomerDto

/**
 * showEdit hides the add, edit and toggle actions. Viewing stays available either way.
 */
@Composable
private fun CustomerListContent(
    state: CustomerViewModel.State,
    showEdit: Boolean,
    onQueryChanged: (String) -> Unit,
    onAddClick: () -> Unit,
    onCustomerClick: (CustomerDto) -> Unit,
    onEditClick: (CustomerDto) -> Unit,
    onToggleActive: (CustomerDto) -> Unit
) {
    Column(Modifier.fillMaxSize().padding(16.dp)) {
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("Clientes", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.headlineMedium)
            if (showEdit) PosButton("+ Nuevo cliente", onClick = onAddClick, style = ButtonStyle.Primary)
        }
        Spacer(Modifier.height(12.dp))
        SearchBar(query = state.query, onQueryChange = onQueryChanged, modifier = Modifier.fillMaxWidth(), placeholder = "Buscar por nombre o teléfono...")
        Spacer(Modifier.height(12.dp))
        // An empty list shows "Cargando..." while loading and the empty message otherwise. A list
        // that is already filled stays on screen during a reload, with no loading text.
        if (state.customers.isEmpty()) {
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text(
                    if (state.loading) "Cargando..." else "Sin clientes registrados",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        } else {
            // weight(1f) gives the list the height left below the search bar, so the LazyColumn
            // gets a bounded height to scroll within.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(state.customers) { customer ->
                    CustomerRow(
                        customer,
                        showEdit,
                        onView = { onCustomerClick(customer) },
                        onEdit = { onEditClick(customer) },
                        onToggle = { onToggleActive(customer) }
                    )
                }
            }
        }
    }
}

@Composable
private fun CustomerRow(dto: CustomerDto, showEdit: Boolean, onView: () -> Unit, onEdit: () -> Unit, onToggle: () -> Unit) {
    // Tapping anywhere on the row calls onView, the same action as the "Ver" button.
    Row(
        Modifier.fillMaxWidth().clickable { onView() }.padding(horizontal = 8.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Column(Modifier.weight(1f)) {
            Text(dto.name, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
            // Shows the phone if it is non-null, then the email, then the placeholder. A blank but
            // non-null phone is shown as it is, not skipped.
            Text(
                dto.phone ?: dto.email ?: "Sin contacto",
                style = MaterialTheme.typography.labelSmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The chip and its trailing spacer appear only on inactive rows.
        if (!dto.isActive) StatusChip("Inactivo", StatusTone.Neutral)
        if (!dto.isActive) Spacer(Modifier.width(8.dp))
        PosButton("Ver", onClick = onView, style = ButtonStyle.Ghost)
        if (showEdit) {
            Spacer(Modifier.width(4.dp))
            PosButton("Editar", onClick = onEdit, style = ButtonStyle.Ghost)
            Spacer(Modifier.width(4.dp))
            // The label names the action, so it is the opposite of the current state. The callback
            // decides what actually changes.
            PosButton(if (dto.isActive) "Desactivar" else "Activar", onClick = onToggle, style = ButtonStyle.Ghost)
        }
    }
}
