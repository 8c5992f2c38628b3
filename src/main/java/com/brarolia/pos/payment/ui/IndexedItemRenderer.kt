/*
 * Converts a numeric argument to an index and passes both the index and the item at it to
 * renderer.
 */
package com.brarolia.pos.payment.ui

class IndexedItemRenderer(
    private val renderer: (Int, Any?) -> Any?,
    private val items: List<Any?>
) : (Any?) -> Any? {

    override fun invoke(rawIndex: Any?): Any? {
        val index = (rawIndex as Number).toInt()
        return renderer(index, items[index])
    }
}
