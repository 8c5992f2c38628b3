/*
 * Writes inventory lots and lot consumptions pulled from the server into the local database. A lot
 * is inserted and then gets its remaining quantity written again, both inside one transaction. A
 * consumption is stored with a single insert. Both methods return true whenever they finish, and
 * database failures surface as exceptions.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.InventoryLotDto
import com.brarolia.pos.shared.api.dto.LotConsumptionDto

class InventoryLotSync(private val database: EnaroDb) {

    fun saveLot(dto: InventoryLotDto): Boolean {
        // The transaction keeps the insert and the remaining-quantity update together, so one
        // cannot land without the other.
        database.transaction {
            database.inventoryLotQueries.insertFromSync(
                id = dto.id,
                productId = dto.productId,
                sourceMovementId = dto.sourceMovementId,
                sourceType = dto.sourceType,
                unitCostCents = dto.unitCostCents,
                costIsEstimated = if (dto.costIsEstimated) 1L else 0L,
                quantityInitial = dto.quantityInitial,
                quantityRemaining = dto.quantityRemaining,
                baseUnit = dto.baseUnit,
                receivedAt = dto.receivedAt,
                createdAt = dto.createdAt
            )
            // This runs after the insert so the pulled remaining quantity also reaches a lot row
            // that already existed.
            database.inventoryLotQueries.updateRemainingFromSync(
                quantityRemaining = dto.quantityRemaining,
                id = dto.id
            )
        }
        return true
    }

    /**
     * The insert is not wrapped in a transaction and has no follow-up update; is_estimated is
     * stored as 1 or 0.
     */
    fun saveLotConsumption(dto: LotConsumptionDto): Boolean {
        database.lotConsumptionQueries.insertFromSync(
            id = dto.id,
            lot_id = dto.lotId,
            product_id = dto.productId,
            movement_id = dto.movementId,
            sale_id = dto.saleId,
            sale_item_id = dto.saleItemId,
            quantity = dto.quantity,
            unit_cost_cents = dto.unitCostCents,
            is_estimated = if (dto.isEstimated) 1L else 0L,
            consumed_at = dto.consumedAt
        )
        return true
    }
}
