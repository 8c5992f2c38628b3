/*
 * Reprint handler bound to one sale; SaleActionRowItem passes it as each card's onReprint.
 */
package com.brarolia.pos.printer.settings

import com.brarolia.pos.shared.api.dto.SaleDto

internal class SaleDetailsClickLambda(
    private val callbacks: SalesHistoryArgs,
    private val sale: SaleDto,
) : () -> Unit {
    override fun invoke() = callbacks.onReprint(sale.id)
}
