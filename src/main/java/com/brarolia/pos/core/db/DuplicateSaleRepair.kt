package com.brarolia.pos.core.db

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventoryLotLedger

/**
 * Reparación única de una venta duplicada por una falla del sistema: si la venta sigue
 * COMPLETED, se revierte su inventario y se marca VOIDED dentro de una transacción.
 *
 * Corre como máximo una vez (marca en app_metadata bajo "repair_aluma_n0015_done"). Si la venta
 * no está en esta base o ya no está COMPLETED, solo se deja la marca.
 */
object DuplicateSaleRepair {

    /** La venta duplicada: se cancela completa. */
    private const val OVERCHARGED_SALE_ID = "53cb93bf-42bc-43c6-885d-1ce06b51803c"

    private const val MARKER = "repair_aluma_n0015_done"

    /** Marca de tiempo fija con la que se registra la reparación. */
    private const val REPAIR_TIMESTAMP = "2026-08-05T00:00:00Z"

    fun repair(db: EnaroDb) {
        try {
            // The marker is checked before the sale is read, so once it is written the sale is
            // never touched again, even if it returns to COMPLETED.
            if (db.appMetadataQueries.selectByKey(MARKER).executeAsOneOrNull() != null) return
            val overcharged = db.saleQueries.selectById(OVERCHARGED_SALE_ID).executeAsOneOrNull()
            // A missing or non-COMPLETED sale skips the void and only gets the marker, so a rerun
            // never reverses inventory twice.
            if (overcharged != null && overcharged.status == "COMPLETED") {
                // Reversal and status change commit together. If either throws, neither sticks,
                // the catch skips the marker, and the next call retries.
                db.transaction {
                    voidDuplicateSale(db, OVERCHARGED_SALE_ID)
                }
            }
            // The stored value is the fixed repair timestamp, not the current time.
            db.appMetadataQueries.upsert(MARKER, REPAIR_TIMESTAMP)
        } catch (_: Throwable) {
            // Cualquier fallo se ignora; sin la marca, se reintenta en la siguiente llamada.
        }
    }

    /**
     * Cancela la venta duplicada por completo: revierte su inventario y la marca VOIDED.
     */
    private fun voidDuplicateSale(db: EnaroDb, saleId: String) {
        val now = REPAIR_TIMESTAMP
        val sale = db.saleQueries.selectById(saleId).executeAsOne()
        InventoryLotLedger(db).reverseSale(saleId, now)
        db.saleQueries.updateStatus(
            status = "VOIDED",
            voided_at = now,
            void_reason = "Duplicado por una falla del sistema el 3-ago-2026 (corregido automaticamente)",
            voided_by_user_id = sale.user_id,
            id = saleId
        )
    }
}
