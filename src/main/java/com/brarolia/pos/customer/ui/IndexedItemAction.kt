/*
 * Turns an index into a call of the callback with that index and item.
 */
package com.brarolia.pos.customer.ui

class IndexedItemAction(private val onIndexedItem: (Int, Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return onIndexedItem.invoke(index, items[index])
    }
}
