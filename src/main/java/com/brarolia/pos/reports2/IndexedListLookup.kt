package com.brarolia.pos.reports2

/** Reads the item at the given index (failing when it is out of range) and yields no value. */
class IndexedListLookup(private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(indexed: Int): Any? {
        items[indexed]
        // Callers always receive null, and only the bounds check has effect.
        return null
    }
}
