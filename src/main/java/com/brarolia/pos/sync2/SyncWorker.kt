/*
 * Defines a sync worker that runs a full sync, processes single report types, and streams changes.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.shared.sync.model.ReportType
import kotlinx.coroutines.flow.Flow

interface SyncWorker {
    val changes: Flow<ReportType>

    suspend fun syncAll()

    /**
     * Callers that omit force pass false.
     */
    suspend fun process(report: ReportType, force: Boolean = false)
}
