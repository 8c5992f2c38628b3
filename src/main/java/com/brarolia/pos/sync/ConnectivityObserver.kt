/*
 * Contract for a source of online state that can start its own monitoring.
 */
package com.brarolia.pos.sync

import kotlinx.coroutines.flow.StateFlow

interface ConnectivityObserver {
    val online: StateFlow<Boolean>
    fun startMonitoring()
}
