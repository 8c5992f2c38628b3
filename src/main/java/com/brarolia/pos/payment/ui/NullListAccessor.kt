/*
 * Reads the item at a numeric index but returns null; an out-of-range index still throws.
 */
package com.brarolia.pos.payment.ui

class NullListAccessor(
    private val items: List<Any?>
) : (Any?) -> Any? {
    override fun invoke(p1: Any?) =
        items[(p1 as Number).toInt()].let { null }
}
