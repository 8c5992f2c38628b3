package com.brarolia.pos.printer.settings

import androidx.compose.d.ar
import com.brarolia.pos.shared.api.dto.SaleDto

internal class SelectSaleStateLambda(
    private val sale: SaleDto,
    private val selectedSale: ar<SaleDto>,
) : () -> Unit {
    /**
     * Stores the captured sale object into selectedSale through writeSaleDraft.
     */
    override fun invoke() = writeSaleDraft(selectedSale, sale)
}
