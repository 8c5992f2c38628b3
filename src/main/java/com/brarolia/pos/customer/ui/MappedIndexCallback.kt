/*
 * Maps an index to a value by looking it up in items and applying mapper.
 */
package com.brarolia.pos.customer.ui

class MappedIndexCallback(
    private val mapper: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return mapper(items[index])
    }
}
