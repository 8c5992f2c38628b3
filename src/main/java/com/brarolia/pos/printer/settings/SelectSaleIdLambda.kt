package com.brarolia.pos.printer.settings

import androidx.compose.d.ar
import com.brarolia.pos.shared.api.dto.SaleDto

internal class SelectSaleIdLambda(
    private val sale: SaleDto,
    private val selectedId: ar<String>,
) : () -> Unit {
    /**
     * Stores only this row's sale id into selectedId, not the sale.
     */
    override fun invoke() = setSelectedSaleId(selectedId, sale.id)
}
