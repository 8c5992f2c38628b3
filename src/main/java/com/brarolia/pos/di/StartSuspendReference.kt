/*
 * Suspend callable that suspends on SyncManager.awaitSync; invoke and runSuspend do the same
 * thing.
 */
package com.brarolia.pos.di

import com.brarolia.pos.sync.SyncManager

class StartSuspendReference(private val manager: SyncManager) {
    suspend fun runSuspend() {
        manager.awaitSync()
    }

    suspend operator fun invoke() {
        runSuspend()
    }
}
