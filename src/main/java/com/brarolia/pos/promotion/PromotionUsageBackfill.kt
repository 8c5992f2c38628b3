/*
 * Turns each promotion's stored usage totals into one usage event for the given tenant and writes
 * each event straight to the event queue as PENDING.
 */
package com.brarolia.pos.promotion

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.PromotionUsageEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.PromotionUsagePayload
import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json

/** Queues one usage event per promotion carrying its accumulated applications and discount. */
fun enqueueUsageEvents(database: EnaroDb, tenantId: String, occurredAt: String) {
    // A new encoder is built for each call; ignoreUnknownKeys has no effect when encoding.
    val json = Json { ignoreUnknownKeys = true }
    // Each row from selectAccumulatedUsage gets its own random event id, and all events share the
    // same occurredAt.
    database.promotionQueries.selectAccumulatedUsage().executeAsList().forEach { promotion ->
        val eventId = Uuid.random().toString()
        // The totals are sent as deltas; for example, 4 applications and 1200 cents of discount
        // give applicationsDelta 4 and discountDeltaCents 1200.
        val envelope = PromotionUsageEventEnvelopeDto(
            eventId = eventId,
            tenantId = tenantId,
            occurredAt = occurredAt,
            payload = PromotionUsagePayload(
                promotionId = promotion.id,
                applicationsDelta = promotion.current_applications.toInt(),
                discountDeltaCents = promotion.current_discount_cents,
            ),
        )
        // No transaction is opened here, so the inserts run in whatever transaction the caller
        // holds, if any.
        database.eventQueueQueries.insert(
            id = eventId,
            event_type = "PROMOTION_USAGE_INCREMENTED",
            payload = json.encodeToString(PromotionUsageEventEnvelopeDto.serializer(), envelope),
            status = "PENDING",
            retry_count = 0,
            max_retries = 10,
            created_at = occurredAt,
            tenant_id = tenantId,
        )
    }
}
