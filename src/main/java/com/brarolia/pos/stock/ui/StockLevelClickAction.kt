/*
 * Binds a stock level to a click callback as a no-argument action.
 */
package com.brarolia.pos.stock.ui

import com.brarolia.pos.shared.api.dto.StockLevelDto

internal class StockLevelClickAction(
    private val onClick: Function1<StockLevelDto, Unit>,
    private val dto: StockLevelDto,
) : Function0<Unit> {
    override operator fun invoke() {
        onClick.invoke(dto);
    }
}
