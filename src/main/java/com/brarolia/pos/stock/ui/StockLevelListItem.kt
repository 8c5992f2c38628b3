/*
 * Renders the stock level at an index as a clickable row, selected when its product id equals
 * selectedProductId.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.StockLevelDto

class StockLevelListItem(
    private val stockLevels: List<StockLevelDto>,
    private val onClick: Function1<StockLevelDto, Unit>,
    private val selectedProductId: String?,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val dto: StockLevelDto = stockLevels.get(index);
        // Remembered per onClick and dto so recomposition reuses the same action.
        val itemClick = remember(onClick, dto) { StockLevelClickAction(onClick, dto) };
        StockLevelItem(level = dto, onClick = itemClick, isSelected = dto.productId == selectedProductId);
    }
}
