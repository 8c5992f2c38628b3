package com.brarolia.pos.printer.settings

class ItemLookup(private val items: List<Any?>) : (Int) -> Any? {
    // Reads the item at the index but always yields null
    override fun invoke(index: Int): Any? {
        // The lookup still throws IndexOutOfBoundsException for an out-of-range index.
        items[index]
        return null
    }
}
