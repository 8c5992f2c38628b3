/*
 * Reprint handler for one sale; VoidedSaleRowItem passes it only for sales not voided.
 */
package com.brarolia.pos.printer.settings

import com.brarolia.pos.shared.api.dto.SaleDto

internal class SaleDetailsClickLambdaAlt(
    private val callbacks: SalesHistoryArgs,
    private val sale: SaleDto,
) : () -> Unit {
    override fun invoke() = callbacks.onReprint(sale.id)
}
