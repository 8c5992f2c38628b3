package com.brarolia.pos.reports

/**
 * Profit report queries; only summarize is not a suspend function.
 */
interface ProfitReportSource {
    fun summarize(filters: ProfitReportFilters): ProfitSummary
    suspend fun listProductRows(filters: ProfitReportFilters): List<ProductProfitRow>
    suspend fun listLotRows(filters: ProfitReportFilters): List<LotProfitRow>
    suspend fun profitBreakdown(filters: ProfitReportFilters): List<AllocationDetailRow>
    suspend fun fifoInitializedDate(): String?
    suspend fun listCategoryRows(filters: ProfitReportFilters): List<GroupProfitRow>
    suspend fun listSupplierRows(filters: ProfitReportFilters): List<GroupProfitRow>
    /** The business name shown on the report. */
    suspend fun loadStoreName(): String
}
