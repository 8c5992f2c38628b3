package com.brarolia.pos.reports

import com.brarolia.pos.shared.api.dto.DailySummaryDto
import com.brarolia.pos.shared.api.dto.OperationalKpisDto

/** Data source for the operational KPIs and the operation rows. */
interface OperationsKpiSource {
    /**
     * Unlike the other members, this is not a suspend function and returns synchronously.
     */
    fun operationalKpis(dateFrom: String, dateTo: String): OperationalKpisDto

    /** One summary a day for the last [days] days, newest first. */
    suspend fun operationRows(days: Int): List<DailySummaryDto>

    /** Outbox events still waiting to sync. */
    suspend fun kpiSummary(): Int
}
