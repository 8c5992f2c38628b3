/*
 * On first composition, asks the injected SyncWorker to process each given tag in order and then
 * calls onSynced; with collectChanges set, it also calls the latest onSynced for every change the
 * worker emits for one of those tags.
 */
package com.brarolia.pos.sync.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.sync2.SyncWorker
import kotlinx.coroutines.flow.filter
import org.koin.compose.koinInject

@Composable
fun TagFilter(
    tags: Array<ReportType>, // The tags to filter
    collectChanges: Boolean = false,
    onSynced: suspend () -> Unit = {},
) {
    val syncer = koinInject<SyncWorker>()

    // Runs once: process every tag, then notify.
    LaunchedEffect(Unit) {
        tags.forEach {
            syncer.process(it)
        }
        onSynced()
    }

    if (collectChanges) {
        val tagSet = tags.toSet()
        // Lets the long-running collector call the newest callback without restarting.
        val currentOnSynced by rememberUpdatedState(onSynced)
        // Keyed on Unit, so tagSet stays as first captured; setting collectChanges to false
        // cancels this collection.
        LaunchedEffect(Unit) {
            syncer
                .changes
                .filter {
                    it in tagSet
                }.collect {
                    currentOnSynced()
                }
        }
    }
}
