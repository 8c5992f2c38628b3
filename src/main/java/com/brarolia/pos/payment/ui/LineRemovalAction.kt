/*
 * Removal callback bound to one cart line; invoking it passes that line's lineId to onRemove.
 */
package com.brarolia.pos.payment.ui

import com.brarolia.pos.shared.api.dto.CartLineDto

internal class LineRemovalAction(
    private val onRemove: (String) -> Unit,
    private val cartLine: CartLineDto
) : () -> Unit {

    override fun invoke() {
        onRemove(cartLine.lineId)
    }
}
