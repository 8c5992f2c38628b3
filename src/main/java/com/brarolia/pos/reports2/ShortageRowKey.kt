package com.brarolia.pos.reports2

import com.brarolia.pos.shared.api.dto.ShortageRowDto

// Content type of a row: every row uses the default (null) type.
class ShortageRowKey(private val rows: List<ShortageRowDto>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the row makes an out-of-range index throw before returning.
        rows[index]
        return null
    }
}
