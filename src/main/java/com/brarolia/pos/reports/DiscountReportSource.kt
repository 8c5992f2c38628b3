/*
 * Produces a discount report from two date-range strings.
 */
package com.brarolia.pos.reports

interface DiscountReportSource {
    fun buildDiscountReport(from: String, to: String): DiscountsReportResult
}
