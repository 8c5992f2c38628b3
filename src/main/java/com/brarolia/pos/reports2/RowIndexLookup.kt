package com.brarolia.pos.reports2

import com.brarolia.pos.reports.OperationRow

class RowIndexLookup(private val rows: List<OperationRow>) : (Int) -> Any? {
    // Every row shares the same (null) content type; the row is still read by index.
    override fun invoke(index: Int): Any? {
        // Still throws for an out-of-range index even though the row is discarded.
        rows[index]
        return null
    }
}
