/*
 * Abstraction for loading a returns report between two date strings.
 */
package com.brarolia.pos.reports

interface ReturnsReportSource {
    fun loadReturnsReport(startDate: String, endDate: String): ReturnsReportResult
}
