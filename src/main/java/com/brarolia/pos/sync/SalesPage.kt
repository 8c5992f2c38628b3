/*
 * One page of sales plus whole-result totals; totalPages rounds up and is 1 when the result is
 * empty.
 */
package com.brarolia.pos.sync

data class SalesPage<T>(
    val sales: List<T>,
    val totalCount: Long,
    val totalCents: Long,
    val page: Int,
    val pageSize: Int,
) {
    val totalPages: Int
        get() = if (totalCount == 0L) 1 else ((totalCount + pageSize - 1) / pageSize).toInt()
}
