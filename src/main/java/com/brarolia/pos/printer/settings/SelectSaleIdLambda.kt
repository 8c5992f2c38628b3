/*
 * Writes the captured sale's id into shared state, which SaleRowItem compares to highlight cards.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.MutableState
import com.brarolia.pos.shared.api.dto.SaleDto

internal class SelectSaleIdLambda(
    private val sale: SaleDto,
    private val selectedId: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        selectedId.value = sale.id
    }
}
