package com.brarolia.pos.stock.ui

// Applies the mapper to the list item at the given index.
class IndexedListInvokerThird<T, R>(
    private val mapper: Function1<T, R>,
    private val items: List<T>,
) : Function1<Int, R> {
    override operator fun invoke(index: Int): R {
        // A bad index fails in get, before the mapper is invoked.
        return mapper.invoke(items.get(index));
    }
}
