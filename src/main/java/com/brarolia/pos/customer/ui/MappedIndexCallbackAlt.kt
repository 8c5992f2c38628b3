/*
 * Looks up an index in items and returns what mapper yields for that element.
 */
package com.brarolia.pos.customer.ui

class MappedIndexCallbackAlt(
    private val mapper: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return mapper(items[index])
    }
}
