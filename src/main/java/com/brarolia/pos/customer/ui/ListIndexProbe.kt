/*
 * Touches the item at an index, throwing if absent, and yields null.
 */
package com.brarolia.pos.customer.ui

class ListIndexProbe(private val items: List<Any?>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
