/*
 * Writes the whole captured sale object into shared selection state when a SaleActionRowItem card
 * is selected.
 */
package com.brarolia.pos.printer.settings

import androidx.compose.runtime.MutableState
import com.brarolia.pos.shared.api.dto.SaleDto

internal class SelectSaleLambda(
    private val sale: SaleDto,
    private val selectedSale: MutableState<SaleDto?>,
) : () -> Unit {
    override fun invoke() {
        selectedSale.value = sale
    }
}
