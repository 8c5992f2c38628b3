package com.brarolia.pos.reports2

import com.brarolia.pos.shared.api.dto.SalesByProductRowDto

// Rows have no content type; the row is still looked up by index.
fun ProductRowKey(rows: List<SalesByProductRowDto>, index: Int): Any? {
    // An out-of-range index still throws here before null is returned.
    rows[index]
    return null
}
