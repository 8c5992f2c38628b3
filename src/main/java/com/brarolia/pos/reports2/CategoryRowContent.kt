/*
 * Draws a sales-by-category row's summary, with the product count at the start and units sold at
 * the end, both in steel with the button text style.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter.formatCentsTrimmed
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.SalesByCategoryRowDto

private class CategoryRowContent(private val row: SalesByCategoryRowDto) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            "${row.productCount} productos",
            color = PosPalette.steel,
            style = PosTypography.getButtonTextStyle(),
        )
        // The weighted Spacer takes all free width and pushes the units text to the row's end.
        // Weight exists only in RowScope, which is why invoke is a RowScope extension.
        Spacer(Modifier.weight(1f))
        Text(
            "${formatCentsTrimmed(row.unitsSold)} u",
            color = PosPalette.steel,
            style = PosTypography.getButtonTextStyle(),
        )
    }
}
