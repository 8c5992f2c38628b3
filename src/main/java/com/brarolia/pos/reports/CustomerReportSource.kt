/*
 * Builds a customer report from a cutoff date and today's epoch day.
 */
package com.brarolia.pos.reports

interface CustomerReportSource {
    fun buildReport(since: String, todayEpochDays: Long): CustomerReportResult
}
