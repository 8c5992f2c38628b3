package com.brarolia.pos.reports

// ---- Motor de reportes --------------------------------------------------------

interface ReportLoader {
    fun query(cutoffDate: String, todayEpochDay: Long, categoryId: String?): DeadStockResult

    /** Categories to filter by. */
    fun load(): List<FilterOption>
}
