/*
 * Supplies ABC report results and the category options used to filter them.
 */
package com.brarolia.pos.reports

interface AbcReportSource {
    fun loadAbcReport(
        startDate: String,
        endDate: String,
        categoryId: String?,
        metric: AbcMetric,
        thresholds: AbcThresholds,
    ): AbcResult

    fun loadCategories(): Result<List<FilterOption>>
}
