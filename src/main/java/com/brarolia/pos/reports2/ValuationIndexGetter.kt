package com.brarolia.pos.reports2

import com.brarolia.pos.shared.api.dto.InventoryValuationRowDto
import kotlin.jvm.functions.Function1

class ValuationIndexGetter(
    private val items: List<InventoryValuationRowDto>
) : Function1<Int, Any?> {
    override fun invoke(p1: Int): Any? {
        // An out-of-range index still throws here, although the result is unused.
        items[p1]
        // Every row shares the same (null) content type
        return null
    }
}
