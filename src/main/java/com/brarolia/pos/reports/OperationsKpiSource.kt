package com.brarolia.pos.reports

import com.brarolia.pos.shared.api.dto.OperationalKpisDto

/** Data source for the operational KPIs and the operation rows. */
interface OperationsKpiSource {
    /**
     * Unlike the other members, this is not a suspend function and returns synchronously.
     */
    fun operationalKpis(dateFrom: String, dateTo: String): OperationalKpisDto

    /** The latest operation rows, up to [limit]. */
    suspend fun operationRows(limit: Int): List<OperationRow>

    suspend fun kpiSummary()
}
