package com.brarolia.pos.stock.ui

// Applies the mapper to the list item at the given index.
class IndexedListInvokerAlt<T, R>(
    private val mapper: Function1<T, R>,
    private val items: List<T>,
) : Function1<Int, R> {
    override operator fun invoke(index: Int): R {
        // List.get throws on an out-of-range index, so the mapper is skipped.
        return mapper.invoke(items.get(index));
    }
}
