/*
 * Replaces the local copy of a purchase with the server payload. It first returns false without
 * writing if the purchase has blocking events or no tenant is stored. Otherwise it deletes the
 * purchase's reception items, receptions and purchase items, upserts the purchase header, and
 * writes the items and receptions again from the payload. It advances the folio counters along the
 * way and returns true.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.PurchaseDto
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

class PurchaseUpserter(private val db: EnaroDb) {

    @OptIn(ExperimentalUuidApi::class)
    fun applyPurchase(purchase: PurchaseDto): Boolean {
        // Guard: si hay eventos bloqueando, saltar sin modificar
        if (SyncHelper.hasBlockingEvents(db, purchase.id)) {
            // Returning before the deletes leaves every local row of this purchase untouched.
            return false
        }

        // A missing tenant also exits before any delete, so a skipped call never leaves a purchase
        // with its children removed.
        val tenantId = SyncHelper.getTenantId(db)
            ?: return false

        // Borrar datos locales en orden FK: reception_items → receptions → purchase_items
        db.receptionQueries.selectByPurchase(purchase.id).executeAsList().forEach { reception ->
            db.receptionItemQueries.deleteByReceptionId(reception.id)
        }
        // Children are deleted rather than upserted, so lines that are absent from the payload do
        // not survive the sync.
        db.receptionQueries.deleteByPurchaseId(purchase.id)
        db.purchaseItemQueries.deleteByPurchaseId(purchase.id)

        // A payload with no update time records its creation time as synced_at, for example a new
        // purchase that was never edited.
        val updatedAt = purchase.updatedAt ?: purchase.createdAt

        db.purchaseQueries.upsertFromServer(
            id = purchase.id,
            folio = purchase.folio,
            tenant_id = tenantId,
            branch_id = purchase.branchId,
            supplier_id = purchase.supplierId,
            supplier_name = purchase.supplierName,
            invoice_folio = purchase.invoiceFolio,
            purchase_date = purchase.purchaseDate,
            status = purchase.status,
            total_cost_cents = purchase.totalCostCents,
            user_id = purchase.userId,
            created_at = purchase.createdAt,
            synced_at = updatedAt
        )
        // The purchase's own branch, folio and creation time are passed to the folio counter for
        // every applied purchase.
        SyncHelper.advanceFolio(db, purchase.branchId, purchase.folio, purchase.createdAt)

        purchase.items.forEach { item ->
            db.purchaseItemQueries.upsertFromServer(
                id = item.id,
                purchase_id = purchase.id,
                product_id = item.productId,
                product_name = item.productName,
                sku = item.sku,
                expected_quantity = item.expectedQuantity,
                received_quantity = item.receivedQuantity,
                unit = item.unit,
                base_unit = item.baseUnit,
                quantity_expected_base = item.quantityExpectedBase,
                quantity_received_base = item.quantityReceivedBase,
                unit_cost_cents = item.unitCostCents,
                line_total_cents = item.lineTotalCents,
                status = item.status
            )
        }

        // A null receptions list is handled like an empty one, so the purchase is left with no
        // receptions after the delete.
        purchase.receptions?.forEach { reception ->
            db.receptionQueries.upsertFromServer(
                id = reception.id,
                folio = reception.folio,
                purchase_id = purchase.id,
                branch_id = reception.branchId ?: purchase.branchId,
                reception_date = reception.receptionDate,
                user_id = reception.userId,
                created_at = reception.createdAt,
                synced_at = reception.createdAt
            )
            // The same fallback branch that was stored on the reception row is used for its folio
            // counter.
            SyncHelper.advanceFolio(db, reception.branchId ?: purchase.branchId, reception.folio, reception.createdAt)

            // Reception items get a new random id on each sync because the earlier rows were
            // deleted, so their ids do not stay the same from one sync to the next.
            reception.items.forEach { item ->
                db.receptionItemQueries.insert(
                    id = Uuid.random().toString(),
                    reception_id = reception.id,
                    purchase_item_id = item.purchaseItemId,
                    product_id = item.productId,
                    product_name = item.productName,
                    received_quantity = item.receivedQuantity,
                    unit = item.unit,
                    quantity_base = item.quantityBase,
                    unit_cost_cents = item.unitCostCents
                )
            }
        }

        // Only the guard exits above return false, and each one happens before any write.
        return true
    }
}
