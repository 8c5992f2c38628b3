/*
 * Selection handler for VoidedSaleRowItem cards; each call replaces any earlier selection, and
 * Compose readers of selectedSale see the new value.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.MutableState
import com.brarolia.pos.shared.api.dto.SaleDto

internal class SelectSaleStateLambda(
    private val sale: SaleDto,
    private val selectedSale: MutableState<SaleDto?>,
) : () -> Unit {
    /**
     * Stores the captured sale object into selectedSale.
     */
    override fun invoke() {
        selectedSale.value = sale
    }
}
