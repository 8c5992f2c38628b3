package com.brarolia.pos.stock.ui

import androidx.compose.c.a.b.J
import androidx.compose.c.a.b.ao
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.AlertLevel
import com.brarolia.pos.core.ui.components.EnaroStateCta as EmptyStateCta
import com.brarolia.pos.core.ui.components.SkeletonList as SkeletonItems
import com.brarolia.pos.core.ui.components.StatusBanner
import com.brarolia.pos.shared.api.dto.StockLevelDto
import com.brarolia.pos.inventory2.BasketController
import com.brarolia.pos.inventory2.InventoryUiState
import kotlin.Unit

private val CardWidth = 88.dp

@Composable
private fun StockListBody(
    state: InventoryUiState,
    controller: BasketController,
    onStockSelected: (StockLevelDto) -> Unit,
    query: String,
) {
    val list = state.stockItems

    // While loading, the skeleton appears only if nothing is visible yet. Items already shown stay
    // on screen during a reload.
    if (state.isLoading && state.visibleItems.isEmpty()) {
        SkeletonItems(
            Modifier.padding(horizontal = 16.dp),
            rows = 6,
        )
        return
    }

    if (state.visibleItems.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            StatusBanner(
                icon = J.a(Icons.Default),
                title = "A\u00fan no hay productos",
                description = "Importa tu cat\u00e1logo o registra una entrada para empezar a controlar stock.",
                level = AlertLevel.Empty,
                cta =
                    if (state.canRegisterEntry) {
                        EmptyStateCta(
                            label = "Registrar entrada",
                            onClick = { controller.resetToPurchase() },
                        )
                    } else {
                        null
                    },
            )
        }
        return
    }

    // Reached only when visibleItems has entries but the filtered list is empty, so this banner
    // means the search or filters matched nothing. An empty catalogue is caught first and never
    // shows the clear-search action.
    if (list.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            StatusBanner(
                icon = ao.a(Icons.Default),
                title = "Sin coincidencias",
                description = "No hay productos para \u201c${state.searchQuery}\u201d con los filtros actuales.",
                level = AlertLevel.SearchEmpty,
                cta =
                    EmptyStateCta(
                        label = "Limpiar b\u00fasqueda",
                        onClick = {
                            controller.resetSearchAndFilter()
                        },
                    ),
            )
        }
        return
    }

    val listState = rememberLazyListState()
    // Jump back to the top whenever the filter, search, sort or mode changes.
    androidx.compose.runtime.LaunchedEffect(
        state.stockFilter,
        state.searchQuery,
        state.sortOrder,
        state.purchaseMode,
        state.adjustmentMode,
    ) {
        listState.scrollToItem(0)
    }

    LazyColumn(
        modifier =
            Modifier
                .fillMaxSize(),
        state = listState,
        contentPadding = PaddingValues(bottom = CardWidth),
    ) {
        StockLevelList(list, state, onStockSelected, query, controller)
    }
}
