/*
 * Row shape of a queued event, with its status, retry count and optional entity.
 */
package com.brarolia.pos.sync

data class QueuedEvent(
    val id: String,
    val eventType: String,
    val payload: String,
    val status: String,
    val retryCount: Long,
    val createdAt: String,
    val tenantId: String,
    val entityId: String? = null,
)
