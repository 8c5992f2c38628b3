/*
 * Renders one row of a lazy product list by index. ProductRowItem picks the product at that index
 * and decides whether the row should take focus. ProductSummaryView then lays out the
 * ProductRowContent cells, the price when enabled and a switch. Tapping the row passes the product
 * to onSelect. Flipping the switch passes the product and the new checked value to
 * onQuantityChange.
 */
package com.brarolia.pos.product.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.ui.components.ToggleSwitch
import com.brarolia.pos.shared.api.dto.ProductSummaryDto

internal class ProductRowItem(
    private val products: List<ProductSummaryDto>,
    private val showPrices: Boolean,
    private val onSelect: (ProductSummaryDto) -> Unit,
    private val onQuantityChange: (ProductSummaryDto, Boolean) -> Unit,
) {
    @Composable
    operator fun invoke(viewport: LazyItemScope, index: Int) {
        // The index must be within products, because list indexing throws for anything outside 0
        // until products.size.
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

/** One product of the list: the [ProductRowContent] cells, a tap to open it and its active switch. */
@Composable
private fun ProductSummaryView(
    product: ProductSummaryDto,
    showPrices: Boolean,
    autoFocus: Boolean,
    onSelect: (ProductSummaryDto) -> Unit,
    onQuantityChange: (ProductSummaryDto, Boolean) -> Unit,
) {
    // remember keeps one FocusRequester across recompositions, so the requester the effect calls
    // is the one attached to the Row modifier.
    val focus = remember { FocusRequester() }
    // Keyed on autoFocus, the effect runs again only when the flag changes. It runs after
    // composition, when the focusRequester modifier is already attached, so requestFocus has a
    // target.
    LaunchedEffect(autoFocus) { if (autoFocus) focus.requestFocus() }
    // Padding comes after clickable in the chain, so the padded area is still part of the tap
    // target for onSelect.
    Row(
        Modifier.fillMaxWidth().focusRequester(focus).clickable { onSelect(product) }.padding(horizontal = 16.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) gives the name, SKU and category column all leftover width, which pushes the
        // unit, price, status and switch to the right edge.
        Column(Modifier.weight(1f)) {
            ProductRowContent.nameLambda(product)
            ProductRowContent.skuLambda(product)
            ProductRowContent.categoriesLambda(product)
        }
        ProductRowContent.baseUnitLambda(product)
        if (showPrices) ProductRowContent.priceLambda(product)
        ProductRowContent.activeStatusLambda(product)
        // The switch shows isActive, and its new value goes to onQuantityChange rather than
        // onSelect.
        ToggleSwitch(product.isActive, { onQuantityChange(product, it) })
    }
    HorizontalDivider()
}
