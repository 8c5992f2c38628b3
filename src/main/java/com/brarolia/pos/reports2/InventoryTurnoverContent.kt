/*
 * Renders one inventory-turnover row into a RowScope supplied by the caller, with the SKU at the
 * start and days of supply at the far end.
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
import com.brarolia.pos.shared.api.dto.InventoryTurnoverRowDto

internal class InventoryTurnoverContent(private val row: InventoryTurnoverRowDto) {
    @Composable
    operator fun invoke(scope: RowScope) { with(scope) {
        Text(
            text = row.sku ?: "—",
            color = AppPalette.steel,
            style = AppTypography.buttonTextStyle
        )
        // Modifier.weight is only available inside RowScope, which is why the body runs in
        // with(scope). This spacer takes all the free width.
        Spacer(modifier = Modifier.weight(weight = 1f))
        // A null daysOfSupply still gets the suffix, giving "— días sum.". Otherwise the value is
        // formatted to one decimal.
        Text(
            text = "${row.daysOfSupply?.let { MoneyFormatter.formatDecimal(it, decimals = 1) } ?: "—"} días sum.",
            color = AppPalette.steel,
            style = AppTypography.buttonTextStyle
        )
    } }
}
