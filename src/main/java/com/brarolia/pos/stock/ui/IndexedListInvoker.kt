package com.brarolia.pos.stock.ui

// Applies the mapper to the list item at the given index.
class IndexedListInvoker<T, R>(
    private val mapper: Function1<T, R>,
    private val items: List<T>,
) : Function1<Int, R> {
    override operator fun invoke(index: Int): R {
        // An index outside the list throws before the mapper ever runs.
        return mapper.invoke(items.get(index));
    }
}
