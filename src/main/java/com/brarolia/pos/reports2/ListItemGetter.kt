package com.brarolia.pos.reports2

/**
 * Content-type lookup for a lazy list: reads the item at the given index and reports
 * no content type for it.
 *
 * @param T the item type
 */
class ListItemGetter<T>(private val items: List<T>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing still throws for an out-of-range index before null is returned.
        items[index]
        return null
    }
}
