/*
 * Discount summary with per-promotion rows, totals, the discounted-sales share and the first
 * promotion's name.
 */
package com.brarolia.pos.reports

data class DiscountsReportResult(
    val rows: List<DiscountRow>,
    val totalDiscountCents: Long,
    val salesWithDiscount: Long,
    val salesCount: Long,
    val pctSalesWithDiscount: Double,
    val topPromoName: String?,
)
