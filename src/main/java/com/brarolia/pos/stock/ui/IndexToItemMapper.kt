package com.brarolia.pos.stock.ui

/** Lambda que obtiene el ítem por índice y le aplica la función dada. */
class IndexToItemMapper<T : Any>(
    private val transform: (T) -> Any?,
    private val items: List<T>,
) : (Any?) -> Any? {
    override operator fun invoke(p1: Any?): Any? {
        // Non-Number input throws ClassCastException; toInt truncates, so 3.8 reads index 3.
        val index = (p1 as Number).toInt()
        val item = items[index]
        return transform(item)
    }
}
