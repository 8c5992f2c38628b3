/*
 * Builds a product card's header row, with the SKU at the left and units sold plus revenue at the
 * right, in the button text style and steel color.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.core.theme.EnaroPalette as AppPalette
import com.brarolia.pos.core.theme.TextStyles as AppTypography
import com.brarolia.pos.reports.ProductProfitRow

/**
 * A null SKU shows as a dash. The right text joins the compact units and the cents-formatted
 * revenue with " vend · ", and the weighted spacer pushes it to the row's end.
 */
internal fun ProductHeaderContent(
    product: ProductProfitRow,
): @Composable RowScope.() -> Unit = {
    Text(
        text = product.sku ?: "—",
        style = AppTypography.buttonTextStyle,
        color = AppPalette.Steel,
    )
    Spacer(Modifier.weight(1f))
    Text(
        text = "${MoneyFormatter.formatCompact(product.unitsSold)} vend · ${MoneyFormatter.formatCents(product.revenueCents)}",
        style = AppTypography.buttonTextStyle,
        color = AppPalette.Steel,
    )
}
