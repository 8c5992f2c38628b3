package com.brarolia.pos.printer.settings

// Applies the mapper to the item at the given list index.
class OtherRowIndexedSelector(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * A String index fails the Number cast and throws ClassCastException.
     */
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
