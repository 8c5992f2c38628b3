/*
 * Adapts a no-argument callback into a flow collector that runs the callback for every emitted
 * report type.
 */
package com.brarolia.pos.data.sync

import com.brarolia.pos.shared.sync.model.ReportType
import kotlinx.coroutines.flow.FlowCollector

internal class ActionCollector(private val callback: () -> Unit) : FlowCollector<ReportType> {
    override suspend fun emit(value: ReportType) { callback() }
}
