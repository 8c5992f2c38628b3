/*
 * Keeps outbound sync events in the eventQueue queries and scopes status changes and dead-event
 * operations by tenant. Events enter as PENDING with up to 10 retries, are fetched in batches
 * after a cursor id, and move to sent, failed, blocked or dead. observePendingChanges turns query
 * re-emissions into a conflated change signal through FingerprintChangeCollector.
 */
package com.brarolia.pos.sync

import app.cash.sqldelight.coroutines.asFlow
import com.brarolia.pos.db.EnaroDb
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.flow
import kotlinx.datetime.Clock

class SqlOutboxRepository(private val db: EnaroDb) : OutboxRepository {

    /**
     * Stamps created_at with the current instant as an ISO string. SqlCashRegisterCloseRepository
     * writes rows of the same shape directly inside its own transaction.
     */
    override fun enqueue(id: String, eventType: String, payload: String, tenantId: String) {
        db.eventQueueQueries.insert(
            id = id,
            tenant_id = tenantId,
            event_type = eventType,
            payload = payload,
            status = "PENDING",
            retry_count = 0,
            max_retries = 10,
            created_at = Clock.System.now().toString(),
        )
    }

    /**
     * afterId and batchSize go straight to the query, with batchSize widened to Long.
     */
    override fun fetchPending(afterId: String, batchSize: Int, tenantId: String): List<QueuedEvent> =
        db.eventQueueQueries.selectPendingForTenant(tenantId, afterId, batchSize.toLong()).executeAsList()
            .map { row ->
                QueuedEvent(
                    id = row.id,
                    eventType = row.event_type,
                    payload = row.payload,
                    status = row.status,
                    retryCount = row.retry_count,
                    createdAt = row.created_at,
                    tenantId = row.tenant_id,
                    entityId = row.entity_id,
                )
            }

    override fun markSent(tenantId: String, id: String) {
        db.eventQueueQueries.updateStatusSent(id, tenantId)
    }

    override fun markFailed(tenantId: String, id: String, lastError: String, nextRetryAt: String) {
        db.eventQueueQueries.updateStatusFailed(id, lastError, nextRetryAt, tenantId)
    }

    override fun markBlocked(tenantId: String, id: String, reason: String) {
        db.eventQueueQueries.updateStatusBlocked(id, reason, tenantId)
    }

    /**
     * The dead timestamp comes from the device clock at the moment of the call.
     */
    override fun markDead(tenantId: String, id: String) {
        db.eventQueueQueries.updateStatusDeadNow(Clock.System.now().toString(), id, tenantId)
    }

    /**
     * Example: 8 pending with 3 inventory gives 5; 4 pending that are all inventory gives 4.
     * Inventory events are counted only when nothing else is waiting. An empty queue returns 0
     * without running the second query.
     */
    override fun countPending(): Long {
        val total = db.eventQueueQueries.countPending().executeAsOne()
        if (total == 0L) return 0L
        val inventoryCount = db.eventQueueQueries.countPendingOfTypes(OutboxRepository.InventoryEventTypes.types)
            .executeAsOne()
        val nonInventory = total - inventoryCount
        return if (nonInventory > 0L) nonInventory else total
    }

    override fun countDead(tenantId: String): Long = db.eventQueueQueries.countDead(tenantId).executeAsOne()

    /**
     * The count and the revive run in one transaction, so no write lands between them. Zero dead
     * events skips the update and returns 0.
     */
    override fun reviveDeadEvents(tenantId: String): Long = db.transactionWithResult {
        val dead = db.eventQueueQueries.countDead(tenantId).executeAsOne()
        if (dead > 0) {
            db.eventQueueQueries.reviveDead(tenantId)
        }
        dead
    }

    override fun purgeOlderThan(beforeIsoTimestamp: String) {
        db.eventQueueQueries.deleteOlderThan(beforeIsoTimestamp)
    }

    /**
     * Each subscription gets its own collector, so the first fingerprint after subscribing only
     * sets the baseline and emits nothing. conflate drops signals that pile up while a slow
     * collector is still busy.
     */
    override fun observePendingChanges(): Flow<Unit> = flow {
        db.eventQueueQueries.pendingFingerprint()
            .asFlow()
            .collect(FingerprintChangeCollector(this))
    }.conflate()
}
