/*
 * Renders a unit's title line, with quantity sold on the left and line count on the right,
 * separated by a flexible spacer.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter as CurrencyFormatter
import com.brarolia.pos.core.theme.EnaroPalette
import com.brarolia.pos.core.theme.TextStyles as EnaroTypography
import com.brarolia.pos.reports.UnitSalesRow

internal class VendorTitle(private val vendor: UnitSalesRow)  {
    @Composable
    operator fun invoke(rowScope: RowScope) {
        // qtySold goes through formatCentsTrimmed, the same call the detail rows use for Cantidad.
        val txt = "${CurrencyFormatter.MoneyFormatter.formatCentsTrimmed(vendor.qtySold)} vend"

        Text(text = txt, style = EnaroTypography.getButtonTextStyle(), color = EnaroPalette.Steel)

        // Modifier.weight needs the RowScope receiver, so the spacer fills the leftover width and
        // pushes the line count to the row's end.
        Spacer(with(rowScope) { Modifier.weight(1f) })

        val lines = "${vendor.lineCount} renglones"
        Text(text = lines, style = EnaroTypography.getButtonTextStyle(), color = EnaroPalette.Steel)
    }
}
