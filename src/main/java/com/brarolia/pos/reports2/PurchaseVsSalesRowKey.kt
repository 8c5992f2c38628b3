package com.brarolia.pos.reports2

import com.brarolia.pos.shared.api.dto.PurchaseVsSalesRowDto

// Content type of a row: every row uses the default (null) type.
class PurchaseVsSalesRowKey(private val rows: List<PurchaseVsSalesRowDto>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // Reading the row makes an out-of-range index throw before returning.
        rows[index]
        return null
    }
}
