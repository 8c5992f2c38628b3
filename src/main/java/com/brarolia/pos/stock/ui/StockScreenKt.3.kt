package com.brarolia.pos.stock.ui

import androidx.compose.c.a.b.Q
import androidx.compose.c.a.b.ak
import androidx.compose.c.a.b.aq
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.OptionsMenu as OverflowMenu
import com.brarolia.pos.core.ui.components.OverflowMenuItem
import com.brarolia.pos.core.ui.components.ReadOnlyBadge
import com.brarolia.pos.core.ui.components.PosTextField as SearchBar
import com.brarolia.pos.core.theme.EnaroPalette as PosColors
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.inventory2.BasketController
import com.brarolia.pos.inventory2.InventoryUiState
import com.brarolia.pos.shared.api.dto.StockLevelDto

/**
 * Stock screen: a header row and notices, then either the minimums editor or the search, filter
 * and list content, with the alert list drawn over them.
 */
@Composable
private fun StockScreen(
    state: InventoryUiState,
    viewModel: BasketController,
    list: List<StockAlert>,
    onItemTapped: (StockLevelDto) -> Unit,
    query: String,
    showFilters: Boolean,
) {
    // Any single stock permission is enough to leave read-only mode.
    val canEditStock = state.canAdjustStock || state.canReceiveStock || state.canTransferStock ||
        state.canCountStock || state.canWriteOffStock

    Box(Modifier.fillMaxSize()) {
        Column(Modifier.fillMaxSize()) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (showFilters) {
                    Text(
                        "Existencias",
                        modifier = Modifier.weight(1f),
                        color = PosColors.TextPrimary,
                        style = PosTypography.sectionTitle,
                    )
                } else {
                    // The weighted spacer takes the title's place so the badge and menu stay at
                    // the end of the row.
                    Spacer(Modifier.weight(1f))
                }
                if (!canEditStock) {
                    ReadOnlyBadge()
                }
                // The menu is hidden while editing is already in progress, so it never offers to
                // start a second time.
                if (state.canEditMinimums && !state.isEditingMinimums) {
                    OverflowMenu(
                        listOf(
                            OverflowMenuItem(
                                "Editar mínimos",
                                { viewModel.startEditingMinimums() },
                                aq.a(Icons.Default),
                            ),
                        ),
                    )
                }
            }

            // A read-only role gets this notice in addition to the header badge.
            if (!canEditStock) {
                StockNotice(
                    "Tu rol no permite editar stock. Consulta disponible.",
                    icon = Q.a(Icons.Default),
                    kind = NoticeKind.ReadOnly,
                )
            }
            // Shown only while the state holds an info message.
            state.infoMessage?.let {
                StockNotice(it, icon = ak.a(Icons.Default), kind = NoticeKind.Info)
            }

            // Editing minimums replaces the search bar, filters and list entirely.
            if (state.isEditingMinimums) {
                MinimumsContent(state, viewModel)
            } else {
                // The clear button appears only when the query is non-empty; a null trailing icon
                // leaves that slot empty.
                SearchBar(
                    value = state.searchQuery,
                    onValueChange = { viewModel.setSearchText(it) },
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                    placeholder = "Buscar por nombre, SKU o código",
                    leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
                    trailingIcon = if (state.searchQuery.isNotEmpty()) {
                        { ClearSearchButton(viewModel) }
                    } else {
                        null
                    },
                )
                Spacer(Modifier.height(8.dp))
                StockFilterRow(
                    state.movementFilter,
                    { viewModel.setMovementFilter(it) },
                    state.categoryFilter,
                    { viewModel.setCategoryFilter(it) },
                    Modifier.padding(horizontal = 16.dp),
                )
                Spacer(Modifier.height(8.dp))
                StockListBody(state, viewModel, onItemTapped, query)
            }
        }

        // Drawn after the Column inside the Box, so it sits on top of the content. It is shown
        // only when there are alerts and items and minimums are not being edited.
        if (list.isNotEmpty() && !state.isEditingMinimums && state.items.isNotEmpty()) {
            StockAlertList(list)
        }
    }
}
