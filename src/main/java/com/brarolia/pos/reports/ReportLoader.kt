package com.brarolia.pos.reports

// ---- Motor de reportes --------------------------------------------------------

interface ReportLoader {
    fun buildReport(since: String, todayEpochDays: Long, key: String): ReportResult

    /**
     * load returns Any, so callers must cast the result themselves.
     */
    fun load(): Any
}
