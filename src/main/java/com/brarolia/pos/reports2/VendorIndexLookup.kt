package com.brarolia.pos.reports2

import com.brarolia.pos.reports.UnitSalesRow

// Content type per list row: every row shares the same (null) type.
class VendorIndexLookup(private val items: List<UnitSalesRow>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Indexing makes an out-of-range index throw instead of silently returning null.
        items[index]
        return null
    }
}
