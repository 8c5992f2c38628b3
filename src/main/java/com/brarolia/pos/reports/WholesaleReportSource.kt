package com.brarolia.pos.reports

interface WholesaleReportSource {
    fun loadWholesaleReport(
        from: String,
        to: String,
        includeManualEntries: Boolean,
        userId: String?,
        direction: String?,
        search: String?,
    ): AdjustmentSummary

    /** The users who made adjustments, for the user filter. */
    fun loadWholesaleCategories(): List<FilterOption>

    /**
     * One page of adjustment rows, newest first, with the same filter arguments that
     * loadWholesaleReport takes.
     */
    fun storeWholesaleSnapshot(
        from: String,
        to: String,
        includeManualEntries: Boolean,
        userId: String?,
        direction: String?,
        search: String?,
        limit: Long,
        offset: Long,
    ): List<AdjustmentRow>
}
