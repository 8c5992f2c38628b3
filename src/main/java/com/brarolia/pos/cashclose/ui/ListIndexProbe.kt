package com.brarolia.pos.cashclose.ui

/**
 * Reads the item at the index, which throws when the index is out of range, and always returns
 * null.
 */
class ListIndexProbe(
    private val items: List<Any?>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
