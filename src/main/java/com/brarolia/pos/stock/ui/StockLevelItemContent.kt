/*
 * Renders one lazy-list row for the stock level at an index, with the product name and current
 * stock on the left and a minimum-stock field on the right. The field shows any unsaved draft from
 * the UI state, else the saved minimum. Edits go back to BasketController as MinimumStockChanged
 * events, and a divider follows each row.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.inventory2.BasketController
import com.brarolia.pos.shared.api.dto.StockLevelDto

class StockLevelItemContent(
    private val stockLevels: List<StockLevelDto>,
    private val state: BasketController.InventoryUiState,
    private val viewModel: BasketController,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Throws if index is outside stockLevels, so the list must size its items from this same
        // list.
        val dto: StockLevelDto = stockLevels.get(index);
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1.0f)) {
                val productName: String = dto.productName ?: "(sin nombre)";
                val headlineTextStyle = PosTypography.headline.copy(fontWeight = FontWeight.Medium);
                Text(text = productName, color = PosPalette.Carbon, style = headlineTextStyle);
                val stockText: String = "Stock: " + MoneyFormatter.formatCompact(dto.currentStock) + " " + dto.baseUnit;
                Text(text = stockText, color = PosPalette.Steel, style = PosTypography.body);
            }
            // A draft wins even when it is an empty string, because only null falls through. With
            // no draft and a null saved minimum, the field shows 0.
            val minimumText: String = state.minimumDrafts.get(dto.productId)
                ?: dto.minimumStock?.let { MoneyFormatter.formatCompact(it) }
                ?: "0";
            // Keyed on viewModel and dto so recomposition keeps the same handler until either
            // changes.
            val onInputDone = remember(viewModel, dto) { StockInputSubmitHandler(viewModel, dto) };
            QuantityField(initialValue = minimumText, onInputDone = onInputDone, modifier = Modifier.width(140.dp));
        }
        HorizontalDivider(color = PosPalette.Border);
    }
}
