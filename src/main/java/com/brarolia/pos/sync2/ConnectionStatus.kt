/*
 * Exposes a read-only syncing flag that starts as true; observers can watch it but cannot set it.
 */
package com.brarolia.pos.sync2

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class ConnectionStatus : SyncStatusSource {
    private val _state = MutableStateFlow(true)
    private val state = _state.asStateFlow()
    override fun observeSyncing(): StateFlow<Boolean> = state
}
