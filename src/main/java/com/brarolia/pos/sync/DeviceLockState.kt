/*
 * Represents a device lock outcome: granted, held by another labeled device, or unavailable.
 */
package com.brarolia.pos.sync

sealed interface DeviceLockState {
    data object Granted : DeviceLockState
    data class Conflict(val activeDeviceLabel: String) : DeviceLockState
    data object Unavailable : DeviceLockState
}
