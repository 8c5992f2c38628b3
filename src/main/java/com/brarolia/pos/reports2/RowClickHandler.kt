package com.brarolia.pos.reports2

import com.brarolia.pos.reports.CustomerRow

class RowClickHandler(
    private val items: List<CustomerRow>
) : Function1<Int, Any?> {
    // Content type of the row at [index]; customer rows use none.
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
