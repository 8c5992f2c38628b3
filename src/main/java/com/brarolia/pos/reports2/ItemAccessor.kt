package com.brarolia.pos.reports2

import com.brarolia.pos.reports.DiscountRow

/** Content type lookup for the lazy list; rows carry no content type. */
class ItemAccessor(private val list: List<DiscountRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing here only checks bounds, so an out-of-range index throws; every valid row
        // yields null.
        list[index]
        return null
    }
}
