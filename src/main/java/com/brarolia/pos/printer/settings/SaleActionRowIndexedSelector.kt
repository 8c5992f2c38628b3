package com.brarolia.pos.printer.settings

// Applies the mapper to the item at the given list index.
class SaleActionRowIndexedSelector(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A null argument fails the Number cast and throws before any lookup.
     */
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
