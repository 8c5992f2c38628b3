package com.brarolia.pos.printer.settings

import androidx.compose.b.e.c
import androidx.compose.d.ar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.SaleDto

class VoidedSaleRowItem(
    private val sales: List<SaleDto>,
    private val callbacks: SalesHistoryArgs,
    private val selectedSale: ar<SaleDto>,
) : @Composable
(c, Int) -> Unit {
    @Composable
    override fun invoke(item: c, index: Int) {
        val sale = sales[index]
        // Exact, case-sensitive match; a lowercase voided status is not treated as voided.
        val voided = (sale.status) == ("VOIDED")
        val returned = (sale.id) in (callbacks.returnedSaleIds)
        // Void needs permission and a sale neither voided nor returned; canVoid true with returned
        // gives false.
        val canEdit = callbacks.canVoid && !voided && !returned
        // Null handlers turn reprint off for voided sales and void off whenever canEdit is false.
        SaleCard(
            sale = sale,
            returned = returned,
            onSelect = remember(sale) { SelectSaleStateLambda(sale, selectedSale) },
            onReprint = if (!voided) remember(callbacks, sale) { SaleDetailsClickLambdaAlt(callbacks, sale) } else null,
            onVoid = if (canEdit) remember(callbacks, sale) { SaleEditClickLambdaAlt(callbacks, sale) } else null,
        )
    }
}
