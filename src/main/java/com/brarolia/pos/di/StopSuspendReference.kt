/*
 * Suspend callable whose invoke only calls runSuspend, which suspends on SyncManager.awaitSync.
 */
package com.brarolia.pos.di

import com.brarolia.pos.sync.SyncManager

class StopSuspendReference(private val manager: SyncManager) {
    suspend fun runSuspend() {
        manager.awaitSync()
    }

    suspend operator fun invoke() {
        runSuspend()
    }
}
