package com.brarolia.pos.reports

interface WholesaleReportSource {
    fun loadWholesaleReport(
        startDate: String,
        endDate: String,
        includeDetails: Boolean,
        categoryId: String,
        productQuery: String,
        sortOrder: String,
    ): AdjustmentSummary

    fun loadWholesaleCategories(): Result<List<FilterOption>>

    /**
     * Persists the computed totals together with the same filter arguments that
     * loadWholesaleReport takes.
     */
    fun storeWholesaleSnapshot(
        startDate: String,
        endDate: String,
        includeDetails: Boolean,
        categoryId: String,
        productQuery: String,
        sortOrder: String,
        totalWholesaleCents: Long,
        totalRetailCents: Long,
    ): Result<Unit>
}
