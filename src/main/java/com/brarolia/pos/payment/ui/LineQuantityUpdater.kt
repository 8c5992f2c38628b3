/*
 * Sends a new quantity to onUpdate together with the line's ids and the ratio captured when the
 * callback was built.
 */
package com.brarolia.pos.payment.ui

import com.brarolia.pos.shared.api.dto.CartLineDto

internal class LineQuantityUpdater(
    private val onUpdate: (String, String, Double, Double) -> Unit,
    private val cartLine: CartLineDto,
    private val quantity: Double
) : (Double) -> Unit {

    override fun invoke(it: Double) {
        onUpdate(cartLine.lineId, cartLine.productId, quantity, it)
    }
}
