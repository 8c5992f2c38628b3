/*
 * When a unit option is chosen, sends the line's ids, the option's unit and factor, and the line's
 * current quantityInBaseUnit to onUpdate.
 */
package com.brarolia.pos.payment.ui

import com.brarolia.pos.shared.api.dto.CartLineDto
import com.brarolia.pos.sync.UnitOption

internal class LinePriceEditor(
    private val onUpdate: (String, String, String, Double, Double) -> Unit,
    private val cartLine: CartLineDto
) : (UnitOption) -> Unit {

    override fun invoke(it: UnitOption) =
        onUpdate(
            cartLine.lineId,
            cartLine.productId,
            it.unit,
            it.factor,
            cartLine.quantityInBaseUnit
        )
}
