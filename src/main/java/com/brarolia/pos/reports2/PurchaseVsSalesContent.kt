/*
 * Renders one purchase-versus-sales row into the caller's RowScope. It shows the SKU, the row's
 * status through SectionTitle, and a trailing text comparing bought and sold quantities.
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
import com.brarolia.pos.shared.api.dto.PurchaseVsSalesRowDto

internal class PurchaseVsSalesContent(private val row: PurchaseVsSalesRowDto) {
    @Composable
    operator fun invoke(scope: RowScope) { with(scope) {
        // Unlike the quantities, the SKU is the only part of this row that has a "—" fallback.
        Text(
            text = row.sku ?: "—",
            color = AppPalette.steel,
            style = AppTypography.buttonTextStyle
        )
        // row.status is passed to SectionTitle unchanged.
        SectionTitle(row.status)
        // Weight is the RowScope modifier, and it pushes the comparison text to the end of the
        // row.
        Spacer(modifier = Modifier.weight(weight = 1f))
        // Both quantities go through formatCompact and are joined by " · ", giving "compró X ·
        // vendió Y".
        Text(
            text = "compró ${MoneyFormatter.formatCompact(row.purchasedQuantity)} · vendió ${MoneyFormatter.formatCompact(row.soldQuantity)}",
            color = AppPalette.steel,
            style = AppTypography.buttonTextStyle
        )
    } }
}
