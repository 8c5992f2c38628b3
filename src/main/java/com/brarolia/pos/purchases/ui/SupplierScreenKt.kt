/*
 * Shows the supplier list for the purchases area from a PurchaseUiState snapshot and turns each
 * user intent into a PurchaseAction sent to the PurchaseViewModel, never changing state itself.
 * The header's navigation click asks for a reload. The create and edit clicks both send
 * OpenSupplierForm: null means a new record and a supplier means an edit. The create control moves
 * between the header and a floating button depending on window size, while canCreate and canEdit
 * decide which controls appear at all.
 */
package com.brarolia.pos.purchases.ui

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
import androidx.compose.material.icons.filled.AccountBox
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.AddCircle
import androidx.compose.material.icons.filled.LocalShipping
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.LabeledRow
import com.brarolia.pos.core.ui.components.MetricLabel
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.StatusBanner
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.purchases.ui.components.DetailHeader as ListItem
import com.brarolia.pos.purchases.ui.components.screenHorizontalPadding
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseAction
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseUiState

@Composable
fun SupplierScreen(state: PurchaseUiState, viewModel: PurchaseViewModel) {
    // isCompact decides two things: whether creation is offered in the header or by the floating
    // button, and how much bottom padding the list gets.
    val isCompact = LocalWindowSizeClass.current.isCompact
    val canCreate = state.canCreate
    val canEdit = state.canEdit
    val suppliers = state.suppliers
    val horizontalPadding = screenHorizontalPadding()

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            // The subtitle is pluralized by count: one supplier reads "1 registrado", while zero
            // or three read "0 registrados" and "3 registrados".
            ListItem(
                title = "Proveedores",
                subtitle = "${suppliers.size} ${if (suppliers.size == 1) "registrado" else "registrados"} · se usan al capturar compras",
                headline = null,
                onNavigationClick = { viewModel.onAction(PurchaseAction.Reload) },
                trailing = {
                    if (!isCompact && canCreate) {
                        // This button appears only on non-compact widths, and the floating button
                        // appears only on compact ones, so exactly one create control is shown
                        // whenever canCreate is true.
                        PosButton(
                            text = "Nuevo proveedor",
                            onClick = { viewModel.onAction(PurchaseAction.OpenSupplierForm(null)) },
                            leadingIcon = { Icon(Icons.Default.Add, contentDescription = null) },
                        )
                    }
                },
            )
            // The read-only notice needs both flags to be false, so a role with only one of the
            // two rights sees no notice.
            if (!canCreate && !canEdit) {
                Box(Modifier.padding(horizontal = horizontalPadding, vertical = 10.dp)) {
                    MetricLabel("Modo solo lectura — tu rol no permite crear ni editar proveedores. Puedes consultar sus datos de contacto.")
                }
            }

            // weight(1f) gives this box whatever height the header and notice leave free, so the
            // list or the empty banner fills the rest of the column.
            Box(Modifier.weight(1f).fillMaxWidth()) {
                // The empty banner depends only on the list being empty and is shown whatever the
                // permissions are.
                if (suppliers.isEmpty()) {
                    StatusBanner(
                        icon = Icons.Default.LocalShipping,
                        title = "Sin proveedores",
                        message = "Agrega tu primer proveedor para registrar compras y recepciones.",
                    )
                } else {
                    LazyColumn(
                        contentPadding = PaddingValues(
                            start = horizontalPadding,
                            top = 10.dp,
                            end = horizontalPadding,
                            // Leaves room for the floating button on compact screens
                            bottom = if (isCompact) 88.dp else 16.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Rows are keyed by supplier id so each row keeps its identity across
                        // recompositions, and ids must be distinct because LazyColumn rejects
                        // duplicate keys. In the subtitle, listOfNotNull drops missing fields, so
                        // a supplier with only a phone shows just that number. If all three fields
                        // are null, the joined string is empty and ifBlank puts "Sin datos de
                        // contacto" in its place.
                        items(suppliers, key = { it.id }) { s ->
                            LabeledRow(
                                title = s.name,
                                leading = { Icon(Icons.Default.AccountBox, contentDescription = null) },
                                subtitle = {
                                    val parts = listOfNotNull(s.rfc, s.phone, s.email)
                                    Text(
                                        parts.joinToString(" · ").ifBlank { "Sin datos de contacto" },
                                        color = PosColors.textSecondary,
                                        overflow = TextOverflow.Ellipsis,
                                        maxLines = 2,
                                        style = PosTypography.bodySmall,
                                    )
                                },
                                onClick = if (canEdit) {
                                    { viewModel.onAction(PurchaseAction.OpenSupplierForm(s)) }
                                } else {
                                    // Without edit rights the row gets no click action, and
                                    // showChevron follows the same flag, so no row shows a chevron
                                    // that leads nowhere.
                                    null
                                },
                                showChevron = canEdit,
                            )
                        }
                    }
                }
            }
        }

        // The floating button is drawn after the Column inside the Box, so it sits on top of the
        // list at the bottom-end corner, and the list's 88.dp bottom padding lets the last row
        // scroll clear of it.
        if (isCompact && canCreate) {
            FloatingActionButton(
                onClick = { viewModel.onAction(PurchaseAction.OpenSupplierForm(null)) },
                modifier = Modifier.align(Alignment.BottomEnd).padding(16.dp),
                containerColor = PosColors.accent,
                contentColor = PosColors.onAccent,
            ) {
                // This icon is the button's only content, so its description gives the button an
                // accessible label, unlike the decorative icons elsewhere.
                Icon(Icons.Default.AddCircle, contentDescription = "Nuevo proveedor")
            }
        }
    }
}
