/*
 * Exposes fixed composable lambdas that draw a stock-level row: one leading icon and three text
 * cells, each lambda handing off to a private composable. Each text cell reads one nullable field
 * of StockLevelDto and shows an em dash when that field is null. Because the lambdas are vals on
 * an object, they are created once and the same instances are passed on every recomposition.
 */
package com.brarolia.pos.stock.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.shared.api.dto.StockLevelDto

/**
 * Contiene los composable lambdas para la lista de niveles de stock.
 */
object StockLevelComposables {

    val leadingIconLambda: @Composable () -> Unit = { LeadingIconContent() }

    val productNameLambda: @Composable (StockLevelDto) -> Unit = { ProductNameContent(it) }

    val skuLambda: @Composable (StockLevelDto) -> Unit = { SkuContent(it) }

    val minimumStockLambda: @Composable (StockLevelDto) -> Unit = { MinimumStockContent(it) }

    @Composable
    private fun LeadingIconContent() {
        // A null contentDescription makes accessibility services treat the icon as decorative and
        // skip it.
        Icon(
            imageVector = Icons.Default.Settings,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
    }

    @Composable
    private fun ProductNameContent(dto: StockLevelDto) {
        // The product name is drawn in carbon, while the SKU and minimum cells use steel.
        Text(
            text = dto.productName ?: "—",
            color = AppPalette.carbon,
            style = AppTypography.getCaptionTextStyle(),
        )
    }

    @Composable
    private fun SkuContent(dto: StockLevelDto) {
        Text(
            text = dto.sku ?: "—",
            color = AppPalette.steel,
            style = AppTypography.getButtonTextStyle(),
        )
    }

    @Composable
    private fun MinimumStockContent(dto: StockLevelDto) {
        // The minimum goes through MoneyFormatter.formatCompact only when present; a null value
        // skips formatting and falls back to the same dash.
        Text(
            text = dto.minimumStock?.let { MoneyFormatter.formatCompact(it) } ?: "—",
            color = AppPalette.steel,
            style = AppTypography.getSubtitleTextStyle(),
        )
    }
}
