package com.brarolia.pos.reports

/**
 * Only the row listings suspend; several results are typed Any, so callers must cast.
 */
interface ProfitReportQueries2 {
    fun summarize(filters: ProfitReportFilters): ProfitSummary
    fun listRows(filters: ProfitReportFilters): Any
    suspend fun listProductRows(filters: ProfitReportFilters): List<GroupProfitRow>
    suspend fun listCategoryRows(filters: ProfitReportFilters): List<GroupProfitRow>
    fun countRows(filters: ProfitReportFilters): Any
    fun profitBreakdown(filters: ProfitReportFilters): Any
    fun listReportPeriods(): Any
}
