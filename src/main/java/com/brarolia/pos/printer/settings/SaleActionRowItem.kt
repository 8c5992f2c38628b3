package com.brarolia.pos.printer.settings

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.brarolia.pos.shared.api.dto.SaleDto

/** Item lambda of a history list whose cards carry reprint, and void when the role may. */
fun SaleActionRowItem(
    sales: List<SaleDto>,
    callbacks: SalesHistoryArgs,
    selectedSale: MutableState<SaleDto?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val sale = sales[index]
    val returned = (sale.id) in (callbacks.returnedSaleIds)
    SaleCard(
        sale = sale,
        returned = returned,
        onSelect = remember(sale) { SelectSaleLambda(sale, selectedSale) },
        onReprint = remember(callbacks, sale) { SaleDetailsClickLambda(callbacks, sale) },
        onVoid = if (callbacks.canVoid && !returned) remember(callbacks, sale) { SaleEditClickLambda(callbacks, sale) } else null,
    )
    // Runs once per row, after the card for that sale.
    HorizontalDivider()
}
