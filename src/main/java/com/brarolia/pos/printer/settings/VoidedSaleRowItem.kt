package com.brarolia.pos.printer.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.SaleDto

/** Item lambda of the compact history list: each card carries its own reprint and void actions. */
fun VoidedSaleRowItem(
    sales: List<SaleDto>,
    callbacks: SalesHistoryArgs,
    selectedSale: MutableState<SaleDto?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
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
