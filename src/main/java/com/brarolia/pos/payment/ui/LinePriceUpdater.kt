/*
 * On a unit choice, forwards the line's lineId and productId, the chosen unit and factor, and its
 * current quantityInBaseUnit to onUpdate.
 */
package com.brarolia.pos.payment.ui

import com.brarolia.pos.shared.api.dto.CartLineDto
import com.brarolia.pos.sync.UnitOption

internal class LinePriceUpdater(
    private val onUpdate: (String, String, String, Double, Double) -> Unit,
    private val cartLine: CartLineDto
) : (UnitOption) -> Unit {

    override fun invoke(it: UnitOption) {
        onUpdate(
            cartLine.lineId,
            cartLine.productId,
            it.unit,
            it.factor,
            cartLine.quantityInBaseUnit
        )
    }
}
