/*
 * Suspend action that writes the key through TextWriter and then runs SyncWorker.syncAll, in that
 * order.
 */
package com.brarolia.pos.di

import com.brarolia.pos.sync2.SyncWorker
import com.brarolia.pos.sync2.TextWriter
import kotlinx.coroutines.CoroutineScope

class ReleaseLambda(
    private val store: TextWriter,
    private val key: String,
    private val sync: SyncWorker,
) {
    suspend operator fun CoroutineScope.invoke() {
        // runCatching discards any failure from the write, so the sync below still runs.
        runCatching {
            store.writeText(key)
        }
        runCatching {
            sync.syncAll()
        }
    }
}
