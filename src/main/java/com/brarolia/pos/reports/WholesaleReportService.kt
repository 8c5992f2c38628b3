/*
 * Contract that returns wholesale versus retail totals for a date range.
 */
package com.brarolia.pos.reports

interface WholesaleReportService {
    fun getWholesaleReport(dateFrom: String, dateTo: String): WholesaleRetailResult
}
