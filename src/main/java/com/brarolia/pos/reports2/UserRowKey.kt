package com.brarolia.pos.reports2

import com.brarolia.pos.shared.api.dto.SalesByUserRowDto

// Rows have no content type; the row is still looked up by index.
fun UserRowKey(rows: List<SalesByUserRowDto>, index: Int): Any? {
    // An out-of-range index still throws here before null is returned.
    rows[index]
    return null
}
