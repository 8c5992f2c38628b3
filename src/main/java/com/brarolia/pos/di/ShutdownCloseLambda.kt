/*
 * Runs three steps in order: write the key through TextWriter, call SyncWorker.syncAll, then start
 * the SyncManager job.
 */
package com.brarolia.pos.di

import com.brarolia.pos.sync.SyncManager
import com.brarolia.pos.sync2.SyncWorker
import com.brarolia.pos.sync2.TextWriter
import kotlinx.coroutines.CoroutineScope

class ShutdownCloseLambda(
    private val store: TextWriter,
    private val key: String,
    private val sync: SyncWorker,
    private val worker: SyncManager,
) {
    suspend operator fun CoroutineScope.invoke() {
        // Each step is wrapped in runCatching, so a failing step is dropped and the later steps
        // still run.
        runCatching {
            store.writeText(key)
        }
        runCatching {
            sync.syncAll()
        }
        runCatching {
            worker.startSyncJob()
        }
    }
}
