/*
 * Date range plus optional search and estimate exclusion, both off by default.
 */
package com.brarolia.pos.reports

data class ProfitReportFilters(
    val dateFrom: String,
    val dateTo: String,
    val search: String? = null,
    val excludeEstimated: Boolean = false,
)
