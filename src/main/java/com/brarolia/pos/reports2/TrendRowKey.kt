package com.brarolia.pos.reports2

import com.brarolia.pos.shared.api.dto.SalesTrendRowDto

// Rows have no content type; the row is still looked up by index.
fun TrendRowKey(rows: List<SalesTrendRowDto>, index: Int): Any? {
    // An out-of-range index still throws here before null is returned.
    rows[index]
    return null
}
