package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto

/**
 * Guarda un `CashRegisterCloseDto` del servidor en la tabla LOCAL
 * `cash_register_close`: inserta la fila si falta, la completa con los datos del
 * servidor y avanza la secuencia de folio de la sucursal.
 */
class CashRegisterCloseCache(private val db: EnaroDb) {

    /** `false` si la fila no quedó en la tabla tras el insert; si no, `true`. */
    fun applyFromServer(dto: CashRegisterCloseDto): Boolean {
        // Insert first, then complete. A row already present keeps its own values for the
        // insert-only columns. Only the fields passed to completeFromServer are refreshed from the
        // server.
        db.cashRegisterCloseQueries.insertFromServerIfAbsent(
            dto.id,
            dto.folio,
            dto.userId,
            dto.registerId,
            dto.branchId,
            dto.openedAt,
            dto.closedAt,
            dto.cashTheoreticalCents,
            dto.cashCountedCents,
            dto.cashDifferenceCents,
            dto.cardTotalCents,
            dto.transferTotalCents,
            dto.grandTotalCents,
            dto.salesCount.toLong(),
            dto.notes,
            dto.createdAt,
            dto.createdAt,
            dto.refundsCashTotalCents,
            dto.refundsCardTotalCents,
            dto.refundsTransferTotalCents,
            dto.refundsCount.toLong(),
            dto.openingFundCents,
            dto.shiftId,
            dto.businessDate,
        )
        // With no row after the insert, nothing is completed and the folio sequence is left
        // untouched.
        if (db.cashRegisterCloseQueries.selectById(dto.id).executeAsOneOrNull() == null) return false
        db.cashRegisterCloseQueries.completeFromServer(
            dto.createdAt,
            dto.refundsCashTotalCents,
            dto.refundsCardTotalCents,
            dto.refundsTransferTotalCents,
            dto.refundsCount.toLong(),
            dto.openingFundCents,
            dto.shiftId,
            dto.businessDate,
            dto.id,
        )
        // Avanza la secuencia de folio de la sucursal para no reutilizar un folio que ya existe.
        SyncHelper.advanceFolio(db, dto.branchId, dto.folio, dto.createdAt)
        // The folio is advanced on every applied close, but the sequence only ever moves up.
        return true
    }
}
