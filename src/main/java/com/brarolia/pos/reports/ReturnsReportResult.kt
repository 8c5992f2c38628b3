/*
 * Aggregate returns report; returnRatePct and the per-product shares are percents, and the top
 * fields are null when their lists are empty.
 */
package com.brarolia.pos.reports

data class ReturnsReportResult(
    val byProduct: List<ReturnProductRow>,
    val byReason: List<ReturnReasonSlice>,
    val returnCount: Long,
    val refundCents: Long,
    val salesCount: Long,
    val returnRatePct: Double,
    val topProductName: String?,
    val topReason: String?
)
