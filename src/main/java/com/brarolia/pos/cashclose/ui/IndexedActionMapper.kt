package com.brarolia.pos.cashclose.ui

/**
 * Calls the action with an index and the item at that index, then returns the action's result.
 */
class IndexedActionMapper(
    private val action: (Int, Any?) -> Any?,
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = action(index, items[index])
}
