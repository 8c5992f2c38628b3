/*
 * Passes the captured sale id to callbacks.onVoid; built only for unvoided, unreturned, voidable
 * sales.
 */
package com.brarolia.pos.printer.settings

import com.brarolia.pos.shared.api.dto.SaleDto

internal class SaleEditClickLambdaAlt(
    private val callbacks: SalesHistoryArgs,
    private val sale: SaleDto,
) : () -> Unit {
    override fun invoke() = callbacks.onVoid(sale.id)
}
