package com.brarolia.pos.stock.ui

import com.brarolia.pos.inventory2.BasketController
import com.brarolia.pos.shared.api.dto.StockLevelDto

// Sends the typed minimum stock value for the product to the view model.
internal class StockInputSubmitHandler(
    private val viewModel: BasketController,
    private val dto: StockLevelDto,
) : Function1<String, Unit> {
    /**
     * Forwards the text exactly as typed, unparsed, keyed by this row's product id.
     */
    override operator fun invoke(value: String) {
        viewModel.onEvent(BasketController.Event.MinimumStockChanged(dto.productId, value));
    }
}
