/*
 * Defines the outbound sync event queue: events are enqueued per tenant, read in batches after a
 * cursor id, then marked sent, failed, blocked or dead. The interface also counts pending and dead
 * events, revives dead ones, purges events by age, and signals when pending work changes.
 */
package com.brarolia.pos.sync

import kotlinx.coroutines.flow.Flow

interface OutboxRepository {

    /**
     * Pending events of these types count as inventory traffic. countPending reports other
     * pending events ahead of them.
     */
    companion object InventoryEventTypes {
        val types: Set<String> = setOf(
            "LOT_CONSUMED",
            "LOT_UPSERTED",
            "ACTIVE_LOT_SET",
            "PROMOTION_USAGE_INCREMENTED",
        )
    }

    fun enqueue(id: String, eventType: String, payload: String, tenantId: String)
    fun fetchPending(afterId: String, batchSize: Int, tenantId: String): List<QueuedEvent>
    fun markSent(tenantId: String, id: String)
    fun markFailed(tenantId: String, id: String, lastError: String, nextRetryAt: String)
    fun markBlocked(tenantId: String, id: String, reason: String)
    fun markDead(tenantId: String, id: String)
    fun countPending(): Long
    fun countDead(tenantId: String): Long
    fun reviveDeadEvents(tenantId: String): Long
    fun purgeOlderThan(beforeIsoTimestamp: String)
    fun observePendingChanges(): Flow<Unit>
}
