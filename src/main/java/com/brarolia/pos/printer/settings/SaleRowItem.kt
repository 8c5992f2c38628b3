package com.brarolia.pos.printer.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.SaleDto

/** Item lambda of the history list beside the detail pane: one selectable card per sale. */
fun SaleRowItem(
    sales: List<SaleDto>,
    callbacks: SalesHistoryArgs,
    selectedIds: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    // index must lie within sales or this throws.
    val sale = sales[index]
    SaleCard(
        sale = sale,
        returned = sale.id in callbacks.returnedSaleIds,
        onSelect = remember(sale) { SelectSaleIdLambda(sale, selectedIds) },
        selected = sale.id == selectedIds.value,
    )
}
