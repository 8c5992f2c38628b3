/*
 * Draws one purchase-summary row into the caller's RowScope. The SKU comes first, then the
 * supplier if there is one, and the purchased quantity is pushed to the end.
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
import com.brarolia.pos.shared.api.dto.PurchaseSummaryRowDto

internal class PurchaseSummaryContent(private val row: PurchaseSummaryRowDto) {
    @Composable
    operator fun invoke(scope: RowScope) { with(scope) {
        Text(
            text = row.sku ?: "—",
            color = AppPalette.steel,
            style = AppTypography.buttonTextStyle
        )
        // A null supplierName adds no SectionTitle at all, rather than a "—" placeholder, so the
        // row then holds only the SKU and the quantity.
        row.supplierName?.let { SectionTitle(it) }
        Spacer(modifier = Modifier.weight(weight = 1f))
        // The quantity is followed by " u". For example, a quantity formatted as 12 reads "12 u".
        Text(
            text = "${MoneyFormatter.formatCompact(row.totalQuantityPurchased)} u",
            color = AppPalette.steel,
            style = AppTypography.buttonTextStyle
        )
    } }
}
