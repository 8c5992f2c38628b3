package com.brarolia.pos.reports2

class SaleKeyLookup(
    private val items: List<*>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing first makes an out-of-range index throw rather than return null.
        items[index]
        // All items share the default content type.
        return null
    }
}
