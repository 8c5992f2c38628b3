/*
 * Maps an index to the transform applied to the item there.
 */
package com.brarolia.pos.customer.ui

class ListItemMapper(private val transform: (Any?) -> Any?, private val items: List<Any?>) : Function1<Int, Any?> {

    override fun invoke(index: Int): Any? {
        return transform.invoke(items[index])
    }
}
