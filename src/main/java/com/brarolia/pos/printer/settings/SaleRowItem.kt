package com.brarolia.pos.printer.settings

import androidx.compose.b.e.c
import androidx.compose.d.ar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.SaleDto

class SaleRowItem(
    private val sales: List<SaleDto>,
    private val callbacks: SalesHistoryArgs,
    private val selectedIds: ar<String>,
) : @Composable
(c, Int) -> Unit {
    @Composable
    override fun invoke(item: c, index: Int) {
        // index must lie within sales or this throws.
        val sale = sales[index]
        SaleCard(
            sale = sale,
            returned = sale.id in callbacks.returnedSaleIds,
            onSelect = remember(sale) { SelectSaleIdLambda(sale, selectedIds) },
            selected = sale.id == selectedSaleId(selectedIds),
        )
    }
}
