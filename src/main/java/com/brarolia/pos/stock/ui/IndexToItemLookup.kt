package com.brarolia.pos.stock.ui

/** Lambda que obtiene el ítem por índice y le aplica la función dada. */
class IndexToItemLookup<T : Any>(
    private val transform: (T) -> Any?,
    private val items: List<T>,
) : (Any?) -> Any? {
    override operator fun invoke(p1: Any?): Any? {
        // Same rules: 2.9 reads index 2, and an out-of-range index throws.
        val index = (p1 as Number).toInt()
        return transform(items[index])
    }
}
