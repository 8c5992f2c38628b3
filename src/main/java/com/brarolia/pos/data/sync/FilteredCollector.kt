/*
 * Forwards a report type downstream only if it is in the allowed set; all other values are
 * dropped.
 */
package com.brarolia.pos.data.sync

import com.brarolia.pos.shared.sync.model.ReportType
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredCollector(private val downstream: FlowCollector<ReportType>, private val kinds: Set<ReportType>) : FlowCollector<ReportType> {
    override suspend fun emit(value: ReportType) { if (value in kinds) downstream.emit(value) }
}
