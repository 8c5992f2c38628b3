package com.brarolia.pos.sync2

import com.brarolia.pos.shared.sync.model.ReportType
import kotlinx.coroutines.flow.Flow

interface SyncWorker {
    fun getChanges(): Flow<ReportType>

    suspend fun syncAll()

    /**
     * Callers that omit userInit pass false.
     */
    suspend fun process(report: ReportType, userInit: Boolean = false)
}
