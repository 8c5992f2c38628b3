package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.ProductActiveLotDto

/**
 * Guarda un `ProductActiveLotDto` del servidor en el catálogo LOCAL. Cada
 * producto guarda su lote activo actual, por eso se hace upsert pleno; si el DTO
 * no trae lote, se borra la fila del producto.
 *
 * Gana el último que llegó, salvo que haya un evento local en vuelo para el
 * lote activo del producto (check de `hasBlockingEvents`).
 */
class ProductActiveLotCache(private val db: EnaroDb) {

    /** Retorna `true` si aplicó el dato; `false` si la entidad tiene un evento en
     *  la cola local en vuelo (no se sobreescribe un cambio local pendiente). */
    fun applyFromServer(dto: ProductActiveLotDto): Boolean {
        // Checked before any write, so a pending local pin of this product is never overwritten by
        // the server copy.
        if (SyncHelper.hasBlockingEvents(db, "active_lot:" + dto.productId)) return false

        // Copied to a local val so the null check smart-casts it for the upsert.
        val lotId = dto.lotId
        if (lotId == null) {
            // Lote activo desasignado: se borra la fila del producto.
            db.productActiveLotQueries.deleteByProduct(dto.productId)
        } else {
            db.productActiveLotQueries.upsert(
                dto.productId,
                lotId,
                dto.setByUserId,
                dto.setAt,
            )
        }
        return true
    }
}
