package com.brarolia.pos.printer.settings

// Applies the mapper to the item at the given list index.
class VoidedSaleRowIndexedSelector(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * Fractional indices truncate, so 1.5 reads items[1]; null input throws.
     */
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
