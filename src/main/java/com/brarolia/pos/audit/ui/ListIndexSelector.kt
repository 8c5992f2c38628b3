/*
 * Applies block to the item at the argument's index, so a Double 2.9 truncates to index 2.
 */
package com.brarolia.pos.audit.ui

class ListIndexSelector<T, K>(
    private val block: (T) -> K,
    private val items: List<T>,
) : (Any?) -> Any? {
    override fun invoke(value: Any?): Any? = block(items[(value as Number).toInt()])
}
