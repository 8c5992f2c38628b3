package com.brarolia.pos.printer.settings

// Applies the mapper to the item at the given list index.
class SaleRowIndexedMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * p1 must be a Number; 2.9 truncates to index 2, and an out-of-range index throws.
     */
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
