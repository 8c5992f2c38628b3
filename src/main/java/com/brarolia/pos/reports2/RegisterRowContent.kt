/*
 * Draws a sales-by-register row's summary, with the branch id at the start and the sale count with
 * a "ventas" suffix at the end, separated by a weighted spacer.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.SalesByRegisterRowDto

private class RegisterRowContent(private val row: SalesByRegisterRowDto) {
    @Composable
    operator fun RowScope.invoke() {
        // The branch id appears here, while RegisterRowLoader uses the register id as the detail
        // title.
        Text(row.branchId, color = PosPalette.steel, style = PosTypography.getButtonTextStyle())
        Spacer(Modifier.weight(1f))
        Text("${row.salesCount} ventas", color = PosPalette.steel, style = PosTypography.getButtonTextStyle())
    }
}
