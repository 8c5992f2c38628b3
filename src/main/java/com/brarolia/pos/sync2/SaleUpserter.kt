package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.SaleDto

/**
 * Reconciles a server-provided sale into the local SQLDelight database using
 * `ifAbsent` inserts plus `completeFromServer` updates.
 *
 * Behavior:
 * - Local VOIDED is terminal. If the local sale is already VOIDED and the
 *   server payload reports any other status, the call short-circuits and
 *   returns `false` without touching any rows.
 * - If the sale is absent locally, the parent is inserted with `ifAbsent`
 *   using the values from the server payload. If it is still absent after
 *   that insert, returns `false`.
 * - Then `completeFromServer` updates the parent's mutable columns (status,
 *   voidedAt, voidReason, voidedByUserId, customerId, updatedAt).
 * - For each line: `ifAbsent` insert keyed by id, then `quantityReturned` is
 *   updated via `completeFromServer`.
 * - For each payment: `ifAbsent` insert.
 * - Finally sets the folio counter for the branch/register from the numeric
 *   suffix of the folio.
 */
class SaleUpserter(private val db: EnaroDb) {

    /**
     * Returns false only for the VOIDED guard or a failed insert; a folio with no numeric suffix
     * still returns true.
     */
    fun applySale(sale: SaleDto): Boolean {
        // Rule: local VOIDED is terminal. Reject any non-void overwrite.
        val local = db.saleQueries.selectById(sale.id).executeAsOneOrNull()
        // A VOIDED payload over a local VOIDED sale passes, so void details can still be
        // refreshed.
        if (local != null && local.status == "VOIDED" && sale.status != "VOIDED") {
            return false
        }

        if (local == null) {
            // Prefers the locally stored tenant and falls back to the payload's only when none is
            // stored.
            val tenantId = SyncHelper.getTenantId(db) ?: sale.tenantId
            db.saleQueries.insertFromServerIfAbsent(
                id = sale.id,
                folio = sale.folio,
                tenant_id = tenantId,
                branch_id = sale.branchId,
                register_id = sale.registerId,
                user_id = sale.userId,
                status = sale.status,
                subtotal_cents = sale.subtotalCents,
                discount_cents = sale.discountCents,
                total_cents = sale.totalCents,
                change_cents = sale.changeCents,
                created_at = sale.createdAt,
                synced_at = sale.createdAt,
                voided_at = sale.voidedAt,
                void_reason = sale.voidReason,
                voided_by_user_id = sale.voidedByUserId,
                customer_id = sale.customerId
            )
            val reread = db.saleQueries.selectById(sale.id).executeAsOneOrNull()
            if (reread == null) return false
        }

        // Runs for new and existing sales alike; updatedAt comes from the sale's createdAt.
        db.saleQueries.completeFromServer(
            status = sale.status,
            voided_at = sale.voidedAt,
            void_reason = sale.voidReason,
            voided_by_user_id = sale.voidedByUserId,
            customer_id = sale.customerId,
            synced_at = sale.createdAt,
            id = sale.id
        )

        // Local lines missing from the payload are never removed.
        sale.lines.forEach { line ->
            db.saleItemQueries.insertFromServerIfAbsent(
                id = line.id,
                sale_id = sale.id,
                product_id = line.productId,
                product_name = line.productName,
                sku = line.sku,
                base_unit = line.baseUnit,
                selected_unit = line.selectedUnit,
                quantity = line.quantity,
                quantity_in_base = line.quantityInBaseUnit,
                unit_price_cents = line.unitPriceCents,
                line_total_cents = line.lineTotalCents,
                promotion_id = line.promotionId,
                promotion_name = line.promotionName,
                line_discount_cents = line.lineDiscountCents,
                tier_applied = line.tierApplied,
                quantity_returned = line.quantityReturned
            )
            // Other columns of an existing line keep their first-inserted values; only returns are
            // refreshed.
            db.saleItemQueries.completeFromServer(
                quantity_returned = line.quantityReturned,
                id = line.id
            )
        }

        // Existing payments are never updated, and every payment's paidAt is the sale's creation
        // time.
        sale.payments.forEach { payment ->
            db.paymentQueries.insertFromServerIfAbsent(
                id = payment.id,
                sale_id = sale.id,
                method = payment.method.name,
                amount_cents = payment.amountCents,
                created_at = sale.createdAt
            )
        }

        // Set the folio counter from the numeric suffix of the server folio.
        // If the folio has no such suffix, silently skip; the sale was still
        // applied successfully.
        val n = sale.folio.substringAfterLast("-N", "").toLongOrNull()
        // For example "B1-N0042" yields 42, and "X-N3-N7" yields 7 because the last "-N" wins.
        if (n != null) {
            SyncHelper.ensureFolioNumber(db, sale.branchId, sale.registerId, n, sale.createdAt)
        }

        return true
    }
}
