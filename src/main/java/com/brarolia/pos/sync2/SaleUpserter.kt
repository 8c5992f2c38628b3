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
                tenantId = tenantId,
                branchId = sale.branchId,
                registerId = sale.registerId,
                userId = sale.userId,
                status = sale.status,
                subtotalCents = sale.subtotalCents,
                discountCents = sale.discountCents,
                totalCents = sale.totalCents,
                changeCents = sale.changeCents,
                createdAt = sale.createdAt,
                updatedAt = sale.createdAt,
                cancelledAt = sale.voidedAt,
                cancelReason = sale.voidReason,
                cancelledByUserId = sale.voidedByUserId,
                customerId = sale.customerId
            )
            val reread = db.saleQueries.selectById(sale.id).executeAsOneOrNull()
            if (reread == null) return false
        }

        // Runs for new and existing sales alike; updatedAt comes from the sale's createdAt.
        db.saleQueries.completeFromServer(
            status = sale.status,
            cancelledAt = sale.voidedAt,
            cancelReason = sale.voidReason,
            cancelledByUserId = sale.voidedByUserId,
            customerId = sale.customerId,
            updatedAt = sale.createdAt,
            id = sale.id
        )

        // Local lines missing from the payload are never removed.
        sale.lines.forEach { line ->
            db.saleItemQueries.insertFromServerIfAbsent(
                id = line.id,
                saleId = sale.id,
                productId = line.productId,
                productName = line.productName,
                sku = line.sku,
                baseUnit = line.baseUnit,
                selectedUnit = line.selectedUnit,
                quantity = line.quantity,
                quantityInBaseUnit = line.quantityInBaseUnit,
                unitPriceCents = line.unitPriceCents,
                lineTotalCents = line.lineTotalCents,
                promotionId = line.promotionId,
                promotionName = line.promotionName,
                lineDiscountCents = line.lineDiscountCents,
                tierApplied = line.tierApplied,
                quantityReturned = line.quantityReturned
            )
            // Other columns of an existing line keep their first-inserted values; only returns are
            // refreshed.
            db.saleItemQueries.completeFromServer(
                quantityReturned = line.quantityReturned,
                id = line.id
            )
        }

        // Existing payments are never updated, and every payment's paidAt is the sale's creation
        // time.
        sale.payments.forEach { payment ->
            db.paymentQueries.insertFromServerIfAbsent(
                id = payment.id,
                saleId = sale.id,
                method = payment.method.name,
                amountCents = payment.amountCents,
                paidAt = sale.createdAt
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
