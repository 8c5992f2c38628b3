/*
 * Reads and saves suppliers in the local database, and records each save as a SUPPLIER_SAVED event
 * in the event queue. saveSupplier normalizes the input into a SupplierDto and keeps the stored
 * creation time when editing. It then writes the row and the event in one transaction through
 * writeSupplierAndEvent. listActiveSuppliers maps rows back to SupplierDto and turns the numeric
 * active column into a Boolean.
 */
package com.brarolia.pos.purchase.data

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.shared.api.dto.PurchaseEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.SupplierDto
import com.brarolia.pos.sync.EntityStateWriter
import kotlinx.serialization.json.Json
import kotlinx.datetime.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

@OptIn(ExperimentalUuidApi::class)
class SupplierRepositoryImpl(
    private val database: EnaroDb,
) : SupplierRepository {

    // JSON codec for supplier and event payloads
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Only a stored is_active of exactly 1 reads as active; any other value maps to false.
     */
    override fun listActiveSuppliers(): List<SupplierDto> {
        return database.supplierQueries.selectActive()
            .executeAsList()
            .map { supplier ->
                SupplierDto(
                    id = supplier.id,
                    name = supplier.name,
                    rfc = supplier.rfc,
                    phone = supplier.phone,
                    email = supplier.email,
                    address = supplier.address,
                    contactName = supplier.contact_name,
                    notes = supplier.notes,
                    isActive = supplier.is_active == 1L,
                    createdAt = supplier.created_at,
                    updatedAt = supplier.updated_at,
                )
            }
    }

    override fun saveSupplier(
        session: InventorySession,
        id: String?,
        name: String,
        rfc: String?,
        phone: String?,
        email: String?,
        address: String?,
        contactName: String?,
        notes: String?,
        isActive: Boolean,
    ): SupplierDto {
        val now = Clock.System.now().toString()
        // A null id means a new supplier, which gets a random UUID.
        val supplierId = id ?: Uuid.random().toString()
        // Editing keeps the row's created_at; a new supplier, or an id with no stored row, gets
        // now instead.
        val createdAt = id?.let { existing ->
            database.supplierQueries.selectById(existing).executeAsOneOrNull()?.created_at
        } ?: now
        // Optional text fields are trimmed and blank results become null, so "  " is stored as
        // null; name is only trimmed and may end up empty.
        val dto = SupplierDto(
            id = supplierId,
            name = name.trim(),
            rfc = rfc?.trim()?.ifBlank { null },
            phone = phone?.trim()?.ifBlank { null },
            email = email?.trim()?.ifBlank { null },
            address = address?.trim()?.ifBlank { null },
            contactName = contactName?.trim()?.ifBlank { null },
            notes = notes?.trim()?.ifBlank { null },
            isActive = isActive,
            createdAt = createdAt,
            updatedAt = now,
        )

        // The upsert and its queued event share one transaction, so they are written together or
        // not at all.
        database.transaction {
            writeSupplierAndEvent(dto, session, now, originalId = id)
        }
        return dto
    }

    private fun writeSupplierAndEvent(
        dto: SupplierDto,
        session: InventorySession,
        now: String,
        originalId: String?,
    ) {
        // A single upsert covers both new and edited suppliers; isActive is stored as 1 or 0.
        database.supplierQueries.upsert(
            id = dto.id,
            name = dto.name,
            rfc = dto.rfc,
            phone = dto.phone,
            email = dto.email,
            address = dto.address,
            contact_name = dto.contactName,
            notes = dto.notes,
            is_active = if (dto.isActive) 1L else 0L,
            created_at = dto.createdAt,
            updated_at = dto.updatedAt,
        )

        // The payload is the same DTO written to the row, stamped with the same now as updated_at.
        val evt = PurchaseEventEnvelopeDto(
            id = Uuid.random().toString(),
            tenantId = session.tenantId,
            occurredAt = now,
            eventType = "SUPPLIER_SAVED",
            payload = json.encodeToJsonElement(SupplierDto.serializer(), dto),
        )
        // The Boolean argument is true only when saveSupplier received no id, meaning the supplier
        // was just created.
        EntityStateWriter.replaceEntityState(
            database.eventQueueQueries,
            evt.id,
            evt.eventType,
            dto.id,
            json.encodeToString(PurchaseEventEnvelopeDto.serializer(), evt),
            session.tenantId,
            originalId == null,
            now,
        )
    }
}
