/*
 * Applies one server sale return in a fixed order: the header row is inserted only when no row
 * with that id exists, then the server's cash close, notes and sync time are written onto it, then
 * each item is inserted, and last the branch folio is advanced through SyncHelper. It returns
 * false before any write when no tenant id is stored locally, and true once every step has run.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.SaleReturnDto

// Stores a sale return received from the server, together with its items, in the local database.

class SaleReturnWriter(private val db: EnaroDb) {

    fun applySaleReturn(dto: SaleReturnDto): Boolean {
        val tenant = SyncHelper.getTenantId(db) ?: return false

        val existing = db.saleReturnQueries.selectById(dto.id).executeAsOneOrNull()
        if (existing == null) {
            db.saleReturnQueries.insertFromServerIfAbsent(
                id = dto.id,
                folio = dto.folio,
                sale_id = dto.saleId,
                sale_folio = dto.saleFolio,
                tenant_id = tenant,
                branch_id = dto.branchId,
                register_id = dto.registerId,
                user_id = dto.userId,
                refund_method = dto.refundMethod,
                refund_amount_cents = dto.refundAmountCents,
                reason_category = dto.reasonCategory,
                reason = dto.reason,
                notes = dto.notes,
                cash_close_id = dto.cashCloseId,
                created_at = dto.createdAt,
                synced_at = dto.createdAt,
            )
            // Re-reads the row so that the method stops with false, before any update or item
            // write, if the insert still left no row for this id.
            db.saleReturnQueries.selectById(dto.id).executeAsOneOrNull() ?: return false
        }

        // This runs for new and already stored returns alike, so an existing row also picks up the
        // server's cash close id and notes, with synced_at set to the dto's createdAt.
        db.saleReturnQueries.completeFromServer(
            cash_close_id = dto.cashCloseId,
            notes = dto.notes,
            synced_at = dto.createdAt,
            id = dto.id,
        )

        // Every item is linked to the dto's id through return_id, not to any id carried inside the
        // item itself.
        dto.items.forEach { item ->
            db.saleReturnItemQueries.insertFromServerIfAbsent(
                id = item.id,
                return_id = dto.id,
                sale_item_id = item.saleItemId,
                product_id = item.productId,
                product_name = item.productName,
                sku = item.sku,
                quantity = item.quantity,
                unit = item.unit,
                quantity_base = item.quantityBase,
                base_unit = item.baseUnit,
                refund_amount_cents = item.refundAmountCents,
                destination = item.destination,
                waste_category = item.wasteCategory,
                movement_id = item.movementId,
                waste_movement_id = item.wasteMovementId,
            )
        }
        SyncHelper.advanceFolio(db, dto.branchId, dto.folio, dto.createdAt)
        return true
    }
}
