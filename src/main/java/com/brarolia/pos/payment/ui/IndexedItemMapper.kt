/*
 * Converts a numeric argument to an Int index and returns transform applied to that item; an
 * out-of-range index throws.
 */
package com.brarolia.pos.payment.ui

class IndexedItemMapper(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {

    override fun invoke(rawIndex: Any?): Any? {
        val index = (rawIndex as Number).toInt()
        return transform(items[index])
    }
}
