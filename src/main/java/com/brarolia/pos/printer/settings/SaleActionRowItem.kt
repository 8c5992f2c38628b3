package com.brarolia.pos.printer.settings

import androidx.compose.b.e.c
import androidx.compose.d.ar
import androidx.compose.material3.aa
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.SaleDto

class SaleActionRowItem(
    private val sales: List<SaleDto>,
    private val callbacks: SalesHistoryArgs,
    private val selectedSale: ar<SaleDto>,
) : @Composable
(c, Int) -> Unit {
    @Composable
    override fun invoke(item: c, index: Int) {
        val sale = sales[index]
        showSaleOptions(
            sale = sale,
            returned = (sale.id) in (callbacks.returnedSaleIds),
            canVoid = callbacks.canVoid,
            onReprint = remember(callbacks, sale) { SaleDetailsClickLambda(callbacks, sale) },
            onVoid = remember(callbacks, sale) { SaleEditClickLambda(callbacks, sale) },
            onSelect = remember(sale) { SelectSaleLambda(sale, selectedSale) },
        )
        // Runs once per row, after showSaleOptions for that sale.
        aa.a()
    }
}
