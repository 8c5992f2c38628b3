/*
 * Writes a server supplier into the local table by upsert, unless SyncHelper reports blocking
 * events for that supplier id. The Boolean tells the caller which of the two happened.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.SupplierDto

class SupplierWriter(private val db: EnaroDb) {

    fun upsertSupplier(dto: SupplierDto): Boolean {
        // While blocking events exist for this id, it returns false and leaves the local row
        // unchanged.
        if (SyncHelper.hasBlockingEvents(db, dto.id)) return false
        db.supplierQueries.upsert(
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
        return true
    }
}
