package com.brarolia.pos.customer.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ListItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.customer.CustomerAggregates2
import com.brarolia.pos.customer.model.CustomerViewModel
import com.brarolia.pos.shared.api.dto.CustomerDto
import kotlinx.datetime.Instant
import kotlinx.datetime.TimeZone
import kotlinx.datetime.toLocalDateTime

// ── Customer Detail Content ──

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun CustomerDetailContent(
    detail: CustomerViewModel.DetailState,
    showNotes: Boolean,
    onEdit: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onNotes: (String) -> Unit,
) {
    val c = detail.customer

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(16.dp),
    ) {
        // Name + actions
        FlowRow(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // The weight lets the name column take the spare width on its row, pushing the action
            // icons to the end.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = c.name,
                    style = MaterialTheme.typography.titleLarge,
                )
                Text(
                    text = "Cliente desde ${formatDate(c.createdAt)}",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            // The save action appears only while notes are being shown; edit is always offered.
            if (showNotes) {
                IconButton(onClick = onSave) {
                    Icon(
                        imageVector = Icons.Default.Check,
                        contentDescription = null,
                    )
                }
            }
            IconButton(onClick = onEdit) {
                Icon(
                    imageVector = Icons.Default.Edit,
                    contentDescription = null,
                )
            }
        }

        // Contact info
        val infoLine = listOfNotNull(
            c.phone,
            c.email,
            c.notes?.takeIf { it.isNotBlank() },
        ).joinToString(" · ")
        // With no phone, no email and blank or null notes the joined string is empty, and the
        // spacer is skipped too.
        if (infoLine.isNotBlank()) {
            Spacer(modifier = Modifier.height(4.dp))
            Text(
                text = infoLine,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }

        // Stats section
        Spacer(modifier = Modifier.height(16.dp))
        StatsSection(aggregates = detail.aggregates)

        // Purchases section
        Spacer(modifier = Modifier.height(16.dp))
        Text(
            text = "Ventas",
            fontWeight = FontWeight.Medium,
            style = MaterialTheme.typography.titleMedium,
        )
        Spacer(modifier = Modifier.height(8.dp))
        if (detail.purchases.isEmpty()) {
            // The weight makes the box fill the remaining height so the message sits centred in
            // the empty area.
            Box(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = "Sin compras registradas",
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        } else {
            // The weight gives the list only the height left below the header, so it scrolls
            // inside this column instead of taking unbounded height.
            LazyColumn(modifier = Modifier.weight(1f)) {
                items(detail.purchases) { sale ->
                    ListItem(
                        headlineContent = { Text(text = sale.invoiceNumber) },
                        supportingContent = { Text(text = formatDate(sale.orderedAt)) },
                        modifier = Modifier.clickable { onNotes(sale.id) },
                    )
                }
                // The close button is the list's last item, so it only appears when there are
                // purchases and only after scrolling to the end.
                item {
                    TextButton(onClick = onClose) {
                        Icon(
                            imageVector = Icons.Default.Close,
                            contentDescription = null,
                        )
                    }
                }
            }
        }
    }
}

@OptIn(ExperimentalLayoutApi::class)
@Composable
private fun StatsSection(
    aggregates: CustomerAggregates2,
) {
    // Wraps the stat blocks onto new lines when the width cannot hold them side by side.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Column {
            Text(
                text = "Total ventas",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            Text(
                text = aggregates.totalOrders.toString(),
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Column {
            Text(
                text = "Última compra",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelSmall,
            )
            // A customer with no purchase date shows "—" through formatDate.
            Text(
                text = formatDate(aggregates.lastPurchaseDate),
                style = MaterialTheme.typography.titleMedium,
            )
        }
    }
}

fun formatDate(value: String?): String {
    // A null value shows the same dash as an unparseable one.
    if (value == null) return "—"
    // Anything Instant.parse rejects, such as a missing offset or free text, yields "—" instead of
    // throwing, so a bad timestamp never breaks the screen.
    return runCatching {
        val instant = Instant.parse(value)
        // Converts using the device's current zone, so the same instant can show a different day
        // on devices set to different zones.
        val local = instant.toLocalDateTime(TimeZone.currentSystemDefault())
        // Pads to two digits so day 5 of month 3 prints as "05/03/" followed by the year.
        val dd = local.dayOfMonth.toString().padStart(2, '0')
        val mm = local.monthNumber.toString().padStart(2, '0')
        "$dd/$mm/${local.year}"
    }.getOrNull() ?: "—"
}

// Picks the layout for the current window size; the detail replaces the list when a customer is open.
@Composable
private fun CustomerScreenContent(
    state: CustomerViewModel.UiState,
    showNotes: Boolean,
    onQueryChange: (String) -> Unit,
    onNewCustomer: () -> Unit,
    onSelectCustomer: (CustomerDto) -> Unit,
    onEditCustomer: (CustomerDto) -> Unit,
    onDeleteCustomer: (CustomerDto) -> Unit,
    onEdit: () -> Unit,
    onSave: () -> Unit,
    onClose: () -> Unit,
    onNotes: (String) -> Unit,
) {
    val windowSize = LocalWindowSizeClass.current
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(EnaroPalette.background),
    ) {
        // Expanded is checked before medium, so a size reporting both uses the expanded layout.
        if (windowSize.isExpanded) {
            val selected = state.selectedDetail
            if (selected == null) {
                ExpandedCustomerList(
                    state, showNotes, onQueryChange, onNewCustomer,
                    onSelectCustomer, onEditCustomer, onDeleteCustomer,
                )
            } else {
                CustomerDetailContent(selected, showNotes, onEdit, onSave, onClose, onNotes)
            }
        } else if (windowSize.isMedium) {
            val selected = state.selectedDetail
            if (selected == null) {
                MediumCustomerList(
                    state, showNotes, onQueryChange, onNewCustomer,
                    onSelectCustomer, onEditCustomer, onDeleteCustomer,
                )
            } else {
                MediumCustomerDetail(selected, showNotes, onEdit, onSave, onClose, onNotes)
            }
        } else {
            // The compact layout receives neither the list's edit and delete callbacks nor onEdit,
            // so those actions cannot start from this layout.
            CompactCustomerScreen(
                state, showNotes, onQueryChange, onNewCustomer,
                onSelectCustomer, onSave, onClose, onNotes,
            )
        }
    }
}
