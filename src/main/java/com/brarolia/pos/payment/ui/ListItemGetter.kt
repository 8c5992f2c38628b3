/*
 * Indexes into items, so an out-of-range index throws; the result is always null.
 */
package com.brarolia.pos.payment.ui

class ListItemGetter(
    private val items: List<*>,
) : Function1<Int, Any?> {
    override operator fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
