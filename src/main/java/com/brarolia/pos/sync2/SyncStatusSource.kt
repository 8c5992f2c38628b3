package com.brarolia.pos.sync2

import kotlinx.coroutines.flow.StateFlow

/** Expone si hay una sincronización en curso. */
interface SyncStatusSource {
    /**
     * A StateFlow always holds a current value, so callers can read it without waiting.
     */
    fun observeSyncing(): StateFlow<Boolean>
}
