/*
 * Watches a report-type flow in the given scope and runs a callback whenever one of the chosen
 * kinds arrives. The flow is wrapped in a filter, and each value that passes triggers the
 * callback.
 */
package com.brarolia.pos.data.sync

import com.brarolia.pos.shared.sync.model.ReportType
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch

class ChangeWatcher(
    private val source: Flow<ReportType>,
    private val scope: CoroutineScope
) {
    private var job: Job? = null

    // Starts watching only once; later calls are ignored.
    fun watch(kinds: Array<ReportType>, callback: () -> Unit) {
        // The job is never cleared, so even after it finishes or is cancelled, later calls still
        // return here.
        if (job != null) return
        val filter = kinds.toSet()

        job = scope.launch {
            FilteredFlow(source, filter).collect(ActionCollector(callback))
        }
    }
}
