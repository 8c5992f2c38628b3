/*
 * Click handler bound to one result index: each call dispatches a select-by-index intent for that
 * index to sink.
 */
package com.brarolia.pos.payment.ui

import com.brarolia.pos.cart.PosSearchViewModel
import com.brarolia.pos.cart.SearchIntent

internal class EmitQuantityAction(
    private val sink: PosSearchViewModel,
    private val index: Int,
) : Function0<Unit> {
    override operator fun invoke() {
        sink.dispatch(SearchIntent.SelectResultByIndex(index))
    }
}
