package com.brarolia.pos.catalog.cache

import com.brarolia.pos.sync.EntityStateWriter
import com.brarolia.pos.db.CustomBaseUnitQueries
import com.brarolia.pos.db.Custom_base_unit
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.catalog.BaseUnits
import com.brarolia.pos.shared.api.dto.CustomBaseUnitDto
import com.brarolia.pos.shared.api.dto.CustomBaseUnitEventEnvelopeDto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.datetime.Clock
import kotlin.uuid.Uuid

/**
 * Local lifecycle of custom base units: each change is written to the cache and
 * enqueued as an upsert event.
 */
class CustomBaseUnitRepository(
    private val db: EnaroDb,
    private val idProvider: () -> String? = ::defaultIdProvider,
) {

    private val json = Json { configureJson(this) }

    private fun queries(): CustomBaseUnitQueries = db.customBaseUnitQueries

    /** All active custom base units in the local cache. */
    fun listActive(): List<CustomBaseUnit> =
        queries().selectActive().executeAsList().map { CustomBaseUnit(id = it.id, name = it.name) }

    /**
     * Defines a custom base unit from [name] normalized via [BaseUnits.normalize].
     * Returns `null` without touching the DB when the name can't be normalized or matches
     * a builtin base unit (per [BaseUnits.isBuiltin]); otherwise returns the unit's id,
     * which is [id] when given and a random UUID otherwise.
     */
    fun createCustomBaseUnit(id: String?, name: String): String? {
        val normalizedName = BaseUnits.normalize(name) ?: return null
        if (BaseUnits.isBuiltin(normalizedName)) return null
        // A caller-supplied id is used as is, so an id already cached is overwritten by the
        // upsert.
        val recordId = id ?: Uuid.random().toString()
        // One timestamp for BOTH the row and the enqueued event, so they stay consistent.
        val occurredAt = Clock.System.now().toString()
        // Row and event are written in one transaction. If no device id is available, only the row
        // is written.
        db.transaction { insertInTransaction(recordId, normalizedName, occurredAt) }
        return recordId
    }

    /** Marks a custom base unit inactive and enqueues its upsert event with `active = false`. */
    fun deactivateCustomBaseUnit(id: String) {
        // Unknown id: nothing is written and no event is queued.
        val existing = queries().selectById(id).executeAsOneOrNull() ?: return
        val occurredAt = Clock.System.now().toString()
        // The same occurredAt goes to the row's timestamp and to the event.
        db.transaction { deactivateInTransaction(occurredAt, id, existing) }
    }

    // ── Event outbox ─────────────────────────────────────────────────────────────

    // Skipped when no device id is available.
    private fun enqueueUpsertEvent(dto: CustomBaseUnitDto, occurredAt: String) {
        // Returning here leaves the row written in the surrounding transaction, with no event
        // queued.
        val deviceId = idProvider() ?: return
        val eventId = Uuid.random().toString()
        val envelope = CustomBaseUnitEventEnvelopeDto(
            eventId = eventId, deviceId = deviceId, occurredAt = occurredAt, customBaseUnit = dto,
        )
        EntityStateWriter.replaceEntityState(
            db.eventQueueQueries, eventId, "CUSTOM_BASE_UNIT_UPSERTED",
            dto.id, json.encodeToString(CustomBaseUnitEventEnvelopeDto.serializer(), envelope),
            deviceId, false, occurredAt,
        )
    }

    // ── Internal, transactional helpers (called from db.transaction { }) ────────────

    private fun insertInTransaction(id: String, name: String, occurredAt: String) {
        queries().upsert(id, name, 1L, occurredAt)
        enqueueUpsertEvent(CustomBaseUnitDto(id = id, name = name, active = true), occurredAt)
    }

    private fun deactivateInTransaction(occurredAt: String, id: String, existing: Custom_base_unit) {
        queries().deactivate(occurredAt, id)
        // The name comes from the row read before the transaction, so the event carries the name
        // as cached at that moment.
        enqueueUpsertEvent(CustomBaseUnitDto(id = existing.id, name = existing.name, active = false), occurredAt)
    }

    companion object {
        /**
         * With this default, every enqueueUpsertEvent call returns early, so only the cache is
         * written.
         */
        private fun defaultIdProvider(): String? = null
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
