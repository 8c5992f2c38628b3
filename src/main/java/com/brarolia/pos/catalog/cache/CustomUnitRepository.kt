package com.brarolia.pos.catalog.cache

import com.brarolia.pos.sync.EntityStateWriter
import com.brarolia.pos.db.CustomUnitQueries
import com.brarolia.pos.db.Custom_unit
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CustomUnitDto
import com.brarolia.pos.shared.api.dto.CustomUnitEventEnvelopeDto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.datetime.Clock
import kotlin.random.Random
import kotlin.uuid.Uuid

/**
 * Local lifecycle of custom units: each change is written to the cache and enqueued
 * as an upsert event.
 */
class CustomUnitRepository(
    private val db: EnaroDb,
    private val idProvider: () -> String? = ::defaultIdProvider,
) {

    private val json = Json { configureJson(this) }

    private fun queries(): CustomUnitQueries = db.customUnitQueries

    /** All active custom units in the local cache. */
    fun listActive(): List<CustomUnit> =
        queries().selectActive().executeAsList().map {
            CustomUnit(
                id = it.id,
                name = it.name,
                baseUnit = it.base_unit,
                factor = it.factor,
            )
        }

    /**
     * Defines a custom unit convertible to [baseUnit] by [factor]. The caller may supply
     * [id]; otherwise one of the form `cu-<epoch millis>-<random number>` is generated.
     * Returns the unit's id.
     */
    fun createCustomUnit(id: String?, name: String, baseUnit: String, factor: Double): String {
        // The random part is 1000 to 9998, because the upper bound of nextInt is exclusive. A
        // caller-supplied id is used as is and overwrites an existing row.
        val recordId = id ?: "cu-${Clock.System.now().toEpochMilliseconds()}-${Random.nextInt(1000, 9999)}"
        // Only the name is trimmed. baseUnit and factor are stored exactly as passed.
        val trimmedName = name.trim()
        db.transaction { insertInTransaction(recordId, trimmedName, baseUnit, factor) }
        return recordId
    }

    /** Marks a custom unit inactive and enqueues its upsert event with `active = false`. */
    fun deactivateCustomUnit(id: String) {
        // Unknown id: nothing is written and no event is queued.
        val existing = queries().selectById(id).executeAsOneOrNull() ?: return
        db.transaction { deactivateInTransaction(id, existing) }
    }

    // ── Event outbox ─────────────────────────────────────────────────────────────

    // Skipped when no device id is available.
    private fun enqueueUpsertEvent(dto: CustomUnitDto) {
        val deviceId = idProvider() ?: return
        val eventId = Uuid.random().toString()
        // Unlike custom base units, the timestamp is taken here at enqueue time and is not shared
        // with the row.
        val occurredAt = Clock.System.now().toString()
        val envelope = CustomUnitEventEnvelopeDto(
            eventId = eventId,
            deviceId = deviceId,
            occurredAt = occurredAt,
            customUnit = dto,
        )
        EntityStateWriter.replaceEntityState(
            db.eventQueueQueries,
            eventId,
            "CUSTOM_UNIT_UPSERTED",
            dto.id,
            json.encodeToString(CustomUnitEventEnvelopeDto.serializer(), envelope),
            deviceId,
            false,
            occurredAt,
        )
    }

    // ── Internal, transactional helpers (called from db.transaction { }) ────────────

    private fun insertInTransaction(
        id: String,
        trimmedName: String,
        baseUnit: String,
        factor: Double,
    ) {
        queries().upsert(id, trimmedName, baseUnit, factor, 1L)
        enqueueUpsertEvent(
            CustomUnitDto(
                id = id,
                name = trimmedName,
                baseUnit = baseUnit,
                factor = factor,
                active = true,
            ),
        )
    }

    /**
     * The event reuses name, base unit and factor from the row read before the transaction.
     */
    private fun deactivateInTransaction(id: String, existing: Custom_unit) {
        queries().deactivate(id)
        enqueueUpsertEvent(
            CustomUnitDto(
                id = existing.id,
                name = existing.name,
                baseUnit = existing.base_unit,
                factor = existing.factor,
                active = false,
            ),
        )
    }

    companion object {
        /**
         * With this default, enqueueUpsertEvent always returns early, so only the cache is
         * written.
         */
        private fun defaultIdProvider(): String? = null
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
