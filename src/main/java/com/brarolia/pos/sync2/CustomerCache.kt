package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CustomerDto

/**
 * Guarda un `CustomerDto` del servidor en la tabla LOCAL `customer` con un upsert.
 *
 * Teléfono repetido: si otro cliente del tenant ya tiene el mismo teléfono
 * normalizado, gana el más antiguo (`created_at`). Si el otro es más nuevo se le
 * libera el teléfono antes del upsert; si no, la fila recibida se guarda sin
 * teléfono normalizado.
 */
class CustomerCache(private val db: EnaroDb) {

    /** Retorna `true` si aplicó el dato; `false` si la entidad tiene un evento en
     *  la cola en vuelo (no se sobreescribe un cambio local pendiente) o no hay tenant. */
    fun applyFromServer(dto: CustomerDto): Boolean {
        if (SyncHelper.hasBlockingEvents(db, dto.id)) return false
        val tenantId = SyncHelper.getTenantId(db) ?: return false

        // A blank normalized phone counts as none, so it never triggers the duplicate check.
        val incomingPhone = dto.phoneNormalized?.takeIf { it.isNotBlank() }

        val keepPhone = if (incomingPhone == null) {
            true
        } else {
            val other = db.customerQueries.findByPhone(tenantId, incomingPhone)
                .executeAsList()
                .firstOrNull { it.id != dto.id }
            when {
                other == null -> true
                // On a tie (equal createdAt) the existing customer also keeps the phone.
                other.created_at <= dto.createdAt -> false
                else -> {
                    // The incoming customer is older, so the newer one loses its normalized phone
                    // before the upsert. The two rows then never share it.
                    db.customerQueries.releasePhoneNormalized(other.id)
                    true
                }
            }
        }

        db.customerQueries.upsert(
            dto.id,
            tenantId,
            dto.name,
            dto.phone,
            if (keepPhone) dto.phoneNormalized else null,
            dto.email,
            dto.notes,
            if (dto.isActive) 1L else 0L,
            dto.createdAt,
            dto.updatedAt,
            dto.updatedAt,
        )
        return true
    }
}
