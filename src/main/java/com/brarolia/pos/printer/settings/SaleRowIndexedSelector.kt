package com.brarolia.pos.printer.settings

// Applies the mapper to the item at the given list index.
class SaleRowIndexedSelector(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * The index arrives as Any?; a non-Number argument throws ClassCastException here.
     */
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
