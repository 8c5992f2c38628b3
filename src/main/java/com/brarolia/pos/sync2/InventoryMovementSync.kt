/*
 * Stores one inventory movement pulled from the server. It first needs the local tenant id and
 * returns false when there is none. Otherwise it inserts the row if absent, completes a row that
 * already existed, and advances the branch's folio counter to the pulled folio. These three writes
 * are separate calls, not one transaction, so a failure partway through leaves the earlier writes
 * in place.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.InventoryMovementDto

class InventoryMovementSync(private val database: EnaroDb) {

    fun saveMovement(dto: InventoryMovementDto): Boolean {
        // Without a tenant id nothing is written and the caller gets false.
        val tenantId = SyncHelper.getTenantId(database) ?: return false

        // A missing product name is stored as an empty string, both on insert and when an existing
        // row is completed.
        val productName = dto.productName ?: ""
        // synced_at takes the movement's creation time rather than the current time.
        database.inventoryMovementQueries.insertFromServerIfAbsent(
            id = dto.id,
            folio = dto.folio,
            tenant_id = tenantId,
            branch_id = dto.branchId,
            product_id = dto.productId,
            product_name = productName,
            sku = dto.productSku,
            movement_type = dto.movementType,
            direction = dto.direction,
            quantity = dto.quantity,
            unit = dto.unit,
            quantity_base = dto.quantityBase,
            base_unit = dto.baseUnit,
            stock_before = dto.stockBefore,
            stock_after = dto.stockAfter,
            cost_per_unit_cents = dto.costPerUnitCents,
            reference = dto.reference,
            notes = dto.notes,
            user_id = dto.userId,
            created_at = dto.createdAt,
            synced_at = dto.createdAt
        )

        // Fill in product_name, product_sku and created_at on an already existing row
        database.inventoryMovementQueries.completeFromServer(
            name = productName,
            sku = dto.productSku,
            synced_at = dto.createdAt,
            id = dto.id
        )

        // Keep the branch's folio counter in step with the pulled folio
        SyncHelper.advanceFolio(database, dto.branchId, dto.folio, dto.createdAt)

        return true
    }
}
