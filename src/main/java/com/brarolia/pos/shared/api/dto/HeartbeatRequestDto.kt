/*
 * Heartbeat body carrying the pending and dead counts, both Long.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class HeartbeatRequestDto(
    val pendingCount: Long,
    val deadCount: Long,
)
