/*
 * Calls callbacks.onVoid with the captured sale id when the void action fires.
 */
package com.brarolia.pos.printer.settings

import com.brarolia.pos.shared.api.dto.SaleDto

internal class SaleEditClickLambda(
    private val callbacks: SalesHistoryArgs,
    private val sale: SaleDto,
) : () -> Unit {
    override fun invoke() = callbacks.onVoid(sale.id)
}
