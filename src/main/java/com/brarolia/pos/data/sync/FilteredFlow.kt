/*
 * Wraps a report-type flow so that each collection subscribes to the source and passes on only
 * values in the given set.
 */
package com.brarolia.pos.data.sync

import com.brarolia.pos.shared.sync.model.ReportType
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class FilteredFlow(
    private val source: Flow<ReportType>,
    private val kinds: Set<ReportType>
) : Flow<ReportType> {
    override suspend fun collect(collector: FlowCollector<ReportType>) {
        source.collect(FilteredCollector(collector, kinds))
    }
}
