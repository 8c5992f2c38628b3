/*
 * Uses its numeric argument as an index into items and returns block of that element.
 */
package com.brarolia.pos.audit.ui

class ListIndexMapperAlt<T, R>(
    private val block: (T) -> R,
    private val items: List<T>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = block(items[(value as Number).toInt()])
}
