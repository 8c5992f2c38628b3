package com.brarolia.pos.product.ui

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.brarolia.pos.shared.api.dto.ProductSummaryDto

internal class ProductRowContent(
    private val products: List<ProductSummaryDto>,
    private val showPrices: Boolean,
    private val onSelect: (ProductSummaryDto) -> Unit,
    private val onQuantityChange: (ProductSummaryDto, Boolean) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override operator fun invoke(viewport: LazyItemScope, index: Int) {
        val product = products[index]
        // Only the first row takes focus, and only when prices are shown and that product is
        // active.
        ProductSummaryView(
            product = product,
            showPrices = showPrices,
            autoFocus = index == 0 && showPrices && product.isActive,
            onSelect = onSelect,
            onQuantityChange = onQuantityChange,
        )
    }
}
