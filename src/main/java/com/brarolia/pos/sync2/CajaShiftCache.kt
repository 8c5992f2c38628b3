package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CajaShiftDto

/**
 * Guarda un `CajaShiftDto` del servidor en la tabla LOCAL `caja_shift`. Si la fila no
 * existe se inserta; si ya existe se completa con el estado y el cierre del servidor.
 * No se consulta `hasBlockingEvents`: el cambio remoto siempre se aplica.
 */
class CajaShiftCache(private val db: EnaroDb) {

    fun applyFromServer(dto: CajaShiftDto): Boolean {
        // Without a current tenant nothing is written and false is returned.
        val tenantId = SyncHelper.getTenantId(db) ?: return false
        if (db.cajaShiftQueries.selectById(dto.id).executeAsOneOrNull() == null) {
            // While the shift is open (closedAt null), openedAt fills the close-or-open slot. That
            // column therefore never gets null.
            db.cajaShiftQueries.insertFromServerIfAbsent(
                dto.id,
                tenantId,
                dto.branchId.ifBlank { tenantId }, // sin sucursal se usa el tenant
                dto.registerId,
                dto.businessDate,
                dto.cashierUserId,
                dto.cashierName,
                dto.openingFundCents,
                dto.openedAt,
                dto.status,
                dto.closedAt,
                dto.cashCloseId,
                dto.openedAt,
                dto.closedAt ?: dto.openedAt,
                dto.openedAt,
            )
            // Se devuelve `true` si la fila existe DESPUÉS del INSERT, no si la
            // insertamos en esta llamada.
            return db.cajaShiftQueries.selectById(dto.id).executeAsOneOrNull() != null
        }
        // Existing rows only take the server's status, close time, cash-close id and timestamps.
        // Register, cashier and opening fund stay as stored locally.
        db.cajaShiftQueries.completeFromServer(
            dto.status,
            dto.closedAt,
            dto.cashCloseId,
            dto.openedAt,
            dto.closedAt ?: dto.openedAt,
            dto.id,
        )
        return true
    }
}
