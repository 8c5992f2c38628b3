/*
 * Maps a list index to a value by applying transform to that element.
 */
package com.brarolia.pos.reports2

class ListIndexMapperAlt(
    private val transform: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = transform(items[index])
}
