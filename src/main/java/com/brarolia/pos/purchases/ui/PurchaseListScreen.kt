/*
 * Renders the purchases list from a PurchaseUiState snapshot and sends each user gesture back
 * through viewModel.onAction as a PurchaseAction, without changing state itself. The window size
 * class decides the layout: compact widths get an icon-only suppliers button and a floating add
 * button, and wider widths get labelled header buttons, with a column header row added on expanded
 * widths. Under the header and the search and filter block, a weighted area shows a loading
 * skeleton, a no-match message, an empty-state banner or the paged list. The flags
 * canManageSuppliers, canCreate and canEdit decide which controls appear and which action a card
 * click sends.
 */
package com.brarolia.pos.purchases.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.ShoppingCart
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ButtonStyle
import com.brarolia.pos.core.ui.components.StatusBanner as EmptyState
import com.brarolia.pos.core.ui.components.EnaroStateCta as EmptyStateAction
import com.brarolia.pos.core.ui.components.FilterBar
import com.brarolia.pos.core.ui.components.FilterOption
import com.brarolia.pos.core.ui.components.PaginationControls
import com.brarolia.pos.core.ui.components.PosButton
import com.brarolia.pos.core.ui.components.SkeletonList
import com.brarolia.pos.core.ui.components.MetricLabel
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.core.windowsize.LocalWindowSizeClass
import com.brarolia.pos.pricing.ui.PurchaseCard
import com.brarolia.pos.pricing.ui.PurchaseSummaryRow as PurchaseTableHeader
import com.brarolia.pos.purchases.ui.components.ScreenHeader
import com.brarolia.pos.purchases.ui.components.SearchField
import com.brarolia.pos.purchases.ui.components.screenHorizontalPadding
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseAction
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseStatusFilter
import com.brarolia.pos.purchase.viewmodel.PurchaseViewModel.PurchaseUiState

/**
 * Stateless with respect to the list, since every value shown is read from state and every
 * interaction becomes an action on viewModel, so changes to behaviour belong in the view model's
 * action handling.
 */
@Composable
fun PurchaseListScreen(
    state: PurchaseUiState,
    viewModel: PurchaseViewModel,
) {
    // A width can be neither compact nor expanded, and then it gets labelled header buttons but no
    // column header row.
    val windowSize = LocalWindowSizeClass.current
    val isCompact = windowSize.isCompact
    val isExpanded = windowSize.isExpanded
    val horizontalPadding = screenHorizontalPadding()
    // Is true when the query has non-whitespace text or the filter is not ALL. For example, a
    // query of "  " with ALL gives false, so an empty result shows the onboarding banner rather
    // than the no-match text.
    val showSearchOrFilter = state.searchQuery.isNotBlank() || state.statusFilter != PurchaseStatusFilter.ALL

    Box(modifier = Modifier.fillMaxSize()) {
        Column(modifier = Modifier.fillMaxSize()) {
            // The subtitle compares the Long totalCount with 1L, so only exactly one gives
            // "compra", and zero gives "0 compras".
            ScreenHeader(
                title = "Compras",
                subtitle = "${state.totalCount} ${if (state.totalCount == 1L) "compra" else "compras"}",
                showDivider = true,
                content = {
                    if (isCompact) {
                        // On compact widths the header holds only the suppliers icon, because
                        // creating a purchase moves to the floating button below.
                        if (state.canManageSuppliers) {
                            IconButton(
                                onClick = { viewModel.onAction(PurchaseAction.OpenSuppliers) },
                            ) {
                                // The button shows only an icon, so this description is its only
                                // accessible label.
                                Icon(Icons.Filled.Person, contentDescription = "Proveedores")
                            }
                        }
                    } else {
                        if (state.canManageSuppliers) {
                            PosButton(
                                text = "Proveedores",
                                style = ButtonStyle.Secondary,
                                onClick = { viewModel.onAction(PurchaseAction.OpenSuppliers) },
                                leadingIcon = { Icon(Icons.Filled.Person, contentDescription = null) },
                            )
                        }
                        // The spacer is emitted whenever canCreate is true, whether or not the
                        // suppliers button was shown before it.
                        if (state.canCreate) {
                            Spacer(modifier = Modifier.width(8.dp))
                            PosButton(
                                text = "Nueva compra",
                                onClick = { viewModel.onAction(PurchaseAction.NewPurchase) },
                                leadingIcon = { Icon(Icons.Filled.Add, contentDescription = null) },
                            )
                        }
                    }
                },
            )

            // This one padding value is shared by the filter block, skeleton, messages and list so
            // that their edges line up.
            val pb = horizontalPadding
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = pb, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // The read-only notice depends on canCreate, not canEdit, so a role that can edit
                // but not create still sees it.
                if (!state.canCreate) {
                    MetricLabel(
                        label = "Modo solo lectura — tu rol no permite registrar ni editar compras. Puedes consultar folios, facturas y recepciones.",
                    )
                }
                SearchField(
                    value = state.searchQuery,
                    onValueChange = { viewModel.onAction(PurchaseAction.SearchChanged(it)) },
                    placeholder = "Buscar por folio o factura",
                )
                // Options follow the declaration order of PurchaseStatusFilter and use the enum
                // name as key, so valueOf in onSelect maps the key back. A null selection returns
                // from the lambda without dispatching, so ALL is the only way to clear filtering.
                FilterBar(
                    options = PurchaseStatusFilter.entries.map {
                        FilterOption(
                            key = it.name,
                            label = when (it) {
                                PurchaseStatusFilter.ALL -> "Todas"
                                PurchaseStatusFilter.DRAFT -> "Borrador"
                                PurchaseStatusFilter.PARTIAL -> "Parcial"
                                PurchaseStatusFilter.COMPLETE -> "Completa"
                                PurchaseStatusFilter.CANCELLED -> "Cancelada"
                            },
                        )
                    },
                    selected = state.statusFilter.name,
                    onSelect = { viewModel.onAction(PurchaseAction.StatusFilterChanged(PurchaseStatusFilter.valueOf(it ?: return@FilterBar))) },
                )
            }

            // weight(1f) gives the result area whatever height the header and filter block leave,
            // so the lazy list scrolls inside it.
            Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                // The skeleton shows only while loading with no rows yet. A reload over existing
                // rows keeps them visible instead of blanking the list.
                if (state.isLoading && state.purchases.isEmpty()) {
                    SkeletonList(modifier = Modifier.padding(horizontal = pb), rows = 4)
                } else if (state.purchases.isEmpty()) {
                    // An empty page with a search or filter applied gets the plain no-match text,
                    // not the onboarding banner.
                    if (showSearchOrFilter) {
                        Text(
                            text = "Ninguna compra coincide con esta búsqueda o filtro.",
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = pb, vertical = 36.dp),
                            color = PosColors.textMuted,
                            textAlign = TextAlign.Center,
                            style = PosTypography.body,
                        )
                    } else {
                        // The banner's call to action appears only for roles that can create, and
                        // otherwise the action is null.
                        EmptyState(
                            icon = Icons.Filled.ShoppingCart,
                            title = "Sin compras registradas",
                            message = "Registra tu primera compra por factura para empezar a controlar tu inventario.",
                            action = if (state.canCreate) {
                                EmptyStateAction(
                                    label = "Nueva compra",
                                    onClick = { viewModel.onAction(PurchaseAction.NewPurchase) },
                                )
                            } else null,
                        )
                    }
                } else {
                    LazyColumn(
                        // Compact layouts keep extra bottom space for the floating button.
                        contentPadding = PaddingValues(
                            start = pb,
                            end = pb,
                            bottom = if (isCompact) 88.dp else 16.dp,
                        ),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // Expanded widths add a column header as the first item, under its own
                        // fixed key.
                        if (isExpanded) {
                            item(key = "columns") {
                                PurchaseTableHeader()
                            }
                        }
                        // Rows are keyed by purchase id, so ids must be unique within the page,
                        // since Compose lazy lists reject duplicate keys.
                        items(state.purchases, key = { it.id }) { purchase ->
                            PurchaseCard(
                                dto = purchase,
                                selected = isExpanded,
                                showChevron = state.canCreate,
                                onClick = {
                                    if (purchase.status == "DRAFT" || purchase.status == "PARTIAL") {
                                        // Only DRAFT or PARTIAL purchases open the editor, and
                                        // only when canEdit is true. For example, PARTIAL with
                                        // canEdit false sends ViewPurchase, while COMPLETE or
                                        // CANCELLED always sends ViewPurchase.
                                        if (state.canEdit) {
                                            viewModel.onAction(PurchaseAction.EditPurchase(purchase.id))
                                        } else {
                                            viewModel.onAction(PurchaseAction.ViewPurchase(purchase.id))
                                        }
                                    } else {
                                        viewModel.onAction(PurchaseAction.ViewPurchase(purchase.id))
                                    }
                                },
                            )
                        }
                        // Pagination appears only with two or more pages. It sends GoToPage with
                        // currentPage minus or plus one, taken from the state of this composition.
                        if (state.totalPages > 1) {
                            item(key = "pagination") {
                                PaginationControls(
                                    currentPage = state.currentPage,
                                    totalPages = state.totalPages,
                                    onPrevious = { viewModel.onAction(PurchaseAction.GoToPage(state.currentPage - 1)) },
                                    onNext = { viewModel.onAction(PurchaseAction.GoToPage(state.currentPage + 1)) },
                                    modifier = Modifier
                                        .padding(vertical = 8.dp),
                                )
                            }
                        }
                    }
                }
            }
        }

        // The floating button sits at the bottom end of the outer Box and overlaps the list, which
        // is why compact list padding reserves 88.dp at the bottom.
        if (isCompact && state.canCreate) {
            FloatingActionButton(
                onClick = { viewModel.onAction(PurchaseAction.NewPurchase) },
                modifier = Modifier
                    .align(Alignment.BottomEnd)
                    .padding(16.dp),
                containerColor = PosColors.primary,
                contentColor = PosColors.onPrimary,
            ) {
                // The floating button has no text, so this description names its action for
                // accessibility.
                Icon(Icons.Filled.Add, contentDescription = "Nueva compra")
            }
        }
    }
}
