package com.brarolia.pos.printer.settings

// Applies the mapper to the item at the given list index.
class SaleActionRowIndexedMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A Long index 3L becomes Int 3; negative or oversized indices throw.
     */
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
