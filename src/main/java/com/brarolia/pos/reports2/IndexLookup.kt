package com.brarolia.pos.reports2

// Touches the item at the given index and reports no content type for it.
class IndexLookup(private val items: List<*>) : (Int) -> Any? {
    /**
     * An out-of-range idx throws here before null is returned.
     */
    override fun invoke(idx: Int): Any? { items[idx]; return null }
}
