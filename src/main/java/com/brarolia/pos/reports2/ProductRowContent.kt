/*
 * Draws a sales-by-product row's summary, with the SKU and an optional category title at the start
 * and units with average unit price at the end.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.format.MoneyFormatter.formatCentsTrimmed
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.SalesByProductRowDto

private class ProductRowContent(private val row: SalesByProductRowDto) {
    @Composable
    operator fun RowScope.invoke() {
        // A null SKU shows an em dash, so the leading slot always has text.
        Text(row.sku ?: "—", color = PosPalette.steel, style = PosTypography.getButtonTextStyle())
        // SectionTitle is emitted only when categoryName is non-null. Otherwise the spacer follows
        // the SKU directly.
        row.categoryName?.let { SectionTitle(it) }
        Spacer(Modifier.weight(1f))
        Text(
            "${formatCentsTrimmed(row.unitsSold)} u · ${formatCents(row.avgUnitPriceCents)}",
            color = PosPalette.steel,
            style = PosTypography.getButtonTextStyle(),
        )
    }
}
