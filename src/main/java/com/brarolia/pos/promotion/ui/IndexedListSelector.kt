/*
 * Returns mapper applied to the element of items whose position is given as a Number.
 */
package com.brarolia.pos.promotion.ui

internal class IndexedListSelector(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
