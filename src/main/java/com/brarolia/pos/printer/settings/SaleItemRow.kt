package com.brarolia.pos.printer.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.shared.api.dto.SaleItemDto

/**
 * Rows are read from saleItems, while the divider check uses the last index of lastIndexItems.
 */
class SaleItemListContent(
    private val saleItems: List<SaleItemDto>,
    private val lastIndexItems: List<SaleItemDto>,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The index must be valid for saleItems, or the lookup throws before any row is drawn.
        val item = saleItems[index]
        SaleItemRow(item)
        // Divider between rows, none after the last one
        if (index < lastIndexItems.lastIndex) {
            HorizontalDivider(color = EnaroPalette.Border)
        }
    }
}
