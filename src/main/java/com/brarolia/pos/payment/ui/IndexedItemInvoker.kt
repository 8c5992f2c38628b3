/*
 * Fetches the item at index and passes both to action; an out-of-range index throws before action
 * runs.
 */
package com.brarolia.pos.payment.ui

class IndexedItemInvoker<T, R>(
    private val action: (Int, T) -> R,
    private val items: List<T>,
) : Function1<Int, R> {
    override operator fun invoke(index: Int): R =
        action(index, items[index])
}
