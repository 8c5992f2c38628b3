package com.brarolia.pos.reports2

internal class ListIndexAccessor(private val items: List<*>) : (Int) -> Any? {
    // Lazy list content type: every row shares the same (null) type.
    override fun invoke(idx: Int): Any? {
        // An out-of-range idx still throws here, even though the item itself is unused.
        items[idx]
        return null
    }
}
