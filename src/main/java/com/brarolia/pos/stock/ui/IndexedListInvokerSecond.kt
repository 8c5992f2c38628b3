package com.brarolia.pos.stock.ui

// Applies the mapper to the list item at the given index.
class IndexedListInvokerSecond<T, R>(
    private val mapper: Function1<T, R>,
    private val items: List<T>,
) : Function1<Int, R> {
    override operator fun invoke(index: Int): R {
        // The mapper sees only items at valid indexes; others throw first.
        return mapper.invoke(items.get(index));
    }
}
