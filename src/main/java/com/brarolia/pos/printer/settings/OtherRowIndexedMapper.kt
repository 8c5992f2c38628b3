package com.brarolia.pos.printer.settings

// Applies the mapper to the item at the given list index.
class OtherRowIndexedMapper(
    private val mapper: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Any?) -> Any? {
    /**
     * p1 must be a Number within range; 0.7 reads items[0].
     */
    override fun invoke(p1: Any?): Any? = mapper(items[(p1 as Number).toInt()])
}
