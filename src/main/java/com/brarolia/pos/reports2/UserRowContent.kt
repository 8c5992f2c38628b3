/*
 * Draws a sales-by-user row's summary with the same layout as the trend row: the sale count at the
 * start and the average ticket, prefixed "Ticket", at the end.
 */
package com.brarolia.pos.reports2

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.brarolia.pos.core.format.MoneyFormatter.formatCents
import com.brarolia.pos.core.theme.EnaroPalette as PosPalette
import com.brarolia.pos.core.theme.TextStyles as PosTypography
import com.brarolia.pos.shared.api.dto.SalesByUserRowDto

/**
 * The user name is not drawn here; UserRowLoader uses it as the detail title.
 */
private class UserRowContent(private val row: SalesByUserRowDto) {
    @Composable
    operator fun RowScope.invoke() {
        Text("${row.salesCount} ventas", color = PosPalette.steel, style = PosTypography.getButtonTextStyle())
        Spacer(Modifier.weight(1f))
        Text(
            "Ticket ${formatCents(row.avgTicketCents)}",
            color = PosPalette.steel,
            style = PosTypography.getButtonTextStyle(),
        )
    }
}
