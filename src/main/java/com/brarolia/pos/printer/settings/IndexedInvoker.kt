/*
 * Wraps a two-argument action as an index-only function that looks up items[index] and passes both
 * to the action.
 */
package com.brarolia.pos.printer.settings

class IndexedInvoker(
    private val action: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return action(index, item)
    }
}
