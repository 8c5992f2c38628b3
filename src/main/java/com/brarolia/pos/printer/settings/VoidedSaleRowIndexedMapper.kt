package com.brarolia.pos.printer.settings

// Applies the mapper to the item at the given list index.
class VoidedSaleRowIndexedMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The index must be a Number whose Int value lies within items.
     */
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
