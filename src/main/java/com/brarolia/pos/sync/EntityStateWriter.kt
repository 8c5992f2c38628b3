package com.brarolia.pos.sync

import com.brarolia.pos.db.EventQueueQueries

/** Applies latest-state semantics for snapshot events sharing an entity identity. */
object EntityStateWriter {
fun replaceEntityState(
    queries: EventQueueQueries,
    eventId: String,
    eventType: String,
    entityType: String,
    payload: String,
    entityId: String,
    forcePending: Boolean,
    tenantId: String,
) {
    // Read before the delete, so a pending create is still known after its row is removed.
    val pending = queries.selectPendingByEntity(entityId, entityType).executeAsList()
    val hadCreate = pending.any { it.is_create == 1L }
    queries.deletePendingByEntity(entityId, entityType)
    val deleted = eventType.endsWith("_DELETED")
    // A delete of an entity whose create was still pending leaves nothing to send.
    if (deleted && hadCreate) return

    // The last argument marks the new row as a create. It does so when it replaces a pending
    // create or forcePending is set, and never for a delete.
    queries.insertState(
        eventId,
        eventType,
        payload,
        tenantId,
        entityId,
        entityType,
        if (!deleted && (hadCreate || forcePending)) 1L else 0L,
    )
}
}
