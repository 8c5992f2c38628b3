/*
 * Delete callback for one cart line that passes only its lineId to onDelete.
 */
package com.brarolia.pos.payment.ui

import com.brarolia.pos.shared.api.dto.CartLineDto

internal class LineDeleteAction(
    private val onDelete: (String) -> Unit,
    private val cartLine: CartLineDto
) : () -> Unit {

    override fun invoke() =
        onDelete(cartLine.lineId)
}
