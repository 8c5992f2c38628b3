package com.brarolia.pos.core.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Señales de actualización tomadas de las respuestas entrantes:
 * - [upgradeRequired] — el servidor respondió 426.
 * - [syncOutdated] — el servidor anuncia un contrato de sync más nuevo que
 *   el cliente (`X-Enaro-Sync-Version`).
 */
class UpdateSignals {
    /**
     * Flags only go from false to true; nothing here resets them, so once marked they stay true
     * for this instance's lifetime.
     */
    private val upgradeRequiredState = MutableStateFlow(false)
    val upgradeRequired: StateFlow<Boolean> = upgradeRequiredState.asStateFlow()

    private val syncOutdatedState = MutableStateFlow(false)
    val syncOutdated: StateFlow<Boolean> = syncOutdatedState.asStateFlow()

    /**
     * Marking again does nothing new, because StateFlow ignores an equal value.
     */
    fun markUpgradeRequired() {
        upgradeRequiredState.value = true
    }

    fun markSyncOutdated() {
        syncOutdatedState.value = true
    }
}
