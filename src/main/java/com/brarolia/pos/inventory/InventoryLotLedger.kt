/*
 * Keeps a per-product ledger of inventory lots and of the consumptions drawn from them, and queues
 * a sync event for every change. recordMovement opens lots, consumeFifo draws them down oldest
 * first with any pinned active lot placed ahead, and reverseSaleItem, reverseSale and
 * adjustSaleItem write negative consumptions that cancel earlier ones and restore lot quantities.
 * Every lot write goes through insertLot or adjustRemaining, which re-read the lot and queue
 * LOT_UPSERTED; every consumption row queues LOT_CONSUMED; pin changes queue ACTIVE_LOT_SET. Only
 * setActiveLot and clearActiveLot open a transaction, so callers of the other public methods must
 * wrap them to commit rows and events together.
 */
package com.brarolia.pos.inventory

import com.brarolia.pos.inventory2.MovementTypeLabels
import com.brarolia.pos.sync.EntityStateWriter
import com.brarolia.pos.sync2.SyncHelper
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.Inventory_lot
import com.brarolia.pos.db.Lot_consumption
import com.brarolia.pos.shared.api.dto.InventoryLotDto
import com.brarolia.pos.shared.api.dto.InventoryLotEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.InventoryLotEventPayloadDto
import com.brarolia.pos.shared.api.dto.LotConsumptionDto
import com.brarolia.pos.shared.api.dto.ProductActiveLotDto
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid
import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Uuid.random is experimental API; it supplies the ids of lots, consumptions and queued events.
 */
@OptIn(ExperimentalUuidApi::class)
class InventoryLotLedger(private val db: EnaroDb) {

    /**
     * Encodes event envelopes into the JSON stored in the event queue.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Getters read db on each access rather than caching a query object.
     */
    private val inventoryLots get() = db.inventoryLotQueries
    private val consumptionQueries get() = db.lotConsumptionQueries

    /* ---------- write helpers ---------- */

    private fun insertLot(
        id: String, productId: String, sourceMovementId: String?, sourceType: String,
        unitCostCents: Long, costIsEstimated: Long,
        quantityInitial: Double, quantityRemaining: Double, baseUnit: String,
        receivedAt: String, createdAt: String,
    ) {
        // The lot is inserted before the event is built, because emitLotUpserted re-reads the
        // stored row.
        db.inventoryLotQueries.insert(
            id, productId, sourceMovementId, sourceType,
            unitCostCents, costIsEstimated, quantityInitial, quantityRemaining,
            baseUnit, receivedAt, createdAt,
        )
        // Each new lot produces one LOT_UPSERTED event carrying its full stored state.
        emitLotUpserted(id)
    }

    /**
     * Positive deltas return stock to a lot and negative ones consume it; the arithmetic runs in
     * the query, not as a read and write here.
     */
    private fun adjustRemaining(delta: Double, lotId: String) {
        db.inventoryLotQueries.applyRemainingDelta(delta, lotId)
        // Emitted after the delta so the event carries the updated quantity_remaining.
        emitLotUpserted(lotId)
    }

    /**
     * Quantity is positive for draws and negative for reversals; lotId is null when the quantity
     * was not covered by any lot.
     */
    private fun recordConsumption(
        id: String, lotId: String?, productId: String,
        movementId: String?, saleId: String?, saleItemId: String?,
        quantity: Double, unitCostCents: Long, isEstimated: Long, createdAt: String,
    ) {
        db.lotConsumptionQueries.insert(
            id, lotId, productId, movementId, saleId, saleItemId,
            quantity, unitCostCents, isEstimated, createdAt,
        )
        // A null aggregate appends the event, so every consumption row reaches the queue, not just
        // the latest.
        enqueueEvent(
            eventType = "LOT_CONSUMED",
            aggregateId = null,
            payload = InventoryLotEventPayloadDto(
                consumption = LotConsumptionDto(
                    id = id,
                    lotId = lotId,
                    productId = productId,
                    movementId = movementId,
                    saleId = saleId,
                    saleItemId = saleItemId,
                    quantity = quantity,
                    unitCostCents = unitCostCents,
                    isEstimated = isEstimated == 1L,
                    consumedAt = createdAt,
                )
            ),
            createdAt = createdAt,
        )
    }

    private fun emitLotUpserted(id: String) {
        // If the lot row is missing, no event is queued and the method returns silently.
        val lot = inventoryLots.selectById(id).executeAsOneOrNull() ?: return
        enqueueEvent(
            eventType = "LOT_UPSERTED",
            aggregateId = id,
            payload = InventoryLotEventPayloadDto(
                lot = InventoryLotDto(
                    id = lot.id,
                    productId = lot.product_id,
                    sourceMovementId = lot.source_movement_id,
                    sourceType = lot.source_type,
                    unitCostCents = lot.unit_cost_cents,
                    costIsEstimated = lot.cost_is_estimated == 1L,
                    quantityInitial = lot.quantity_initial,
                    quantityRemaining = lot.quantity_remaining,
                    baseUnit = lot.base_unit,
                    receivedAt = lot.received_at,
                    createdAt = lot.created_at,
                )
            ),
            createdAt = lot.created_at,
        )
    }

    // Events without an aggregate are appended; otherwise the entity's queued state is replaced.
    private fun enqueueEvent(
        eventType: String,
        aggregateId: String?,
        payload: InventoryLotEventPayloadDto,
        createdAt: String,
    ) {
        // Without a tenant nothing is queued, but the database write the caller already made still
        // stands.
        val tenantId = SyncHelper.getTenantId(db) ?: return
        // In the append branch this id is also the queue row id.
        val eventId = Uuid.random().toString()
        val payloadJson = json.encodeToString(
            InventoryLotEventEnvelopeDto.serializer(),
            InventoryLotEventEnvelopeDto(
                eventId = eventId,
                tenantId = tenantId,
                occurredAt = createdAt,
                eventType = eventType,
                payload = payload,
            )
        )
        if (aggregateId == null) {
            db.eventQueueQueries.insert(
                id = eventId,
                event_type = eventType,
                payload = payloadJson,
                status = "PENDING",
                retry_count = 0,
                max_retries = 10,
                created_at = createdAt,
                tenant_id = tenantId,
            )
        } else {
            EntityStateWriter.replaceEntityState(
                db.eventQueueQueries,
                eventId,
                eventType,
                aggregateId,
                payloadJson,
                tenantId,
                false,
                createdAt,
            )
        }
    }

    /* ---------- public API ---------- */

    fun recordMovement(
        movementId: String,
        productId: String,
        sourceType: String,
        quantity: Double,
        baseUnit: String,
        unitCostCents: Long?,
        createdAt: String,
    ): String {
        // The cost and its estimated flag depend on the source type and on whether a purchase cost
        // was passed.
        val cost: Long
        val estimated: Long
        // Only a purchase with a known cost counts as exact; an adjustment that passes 500 cents
        // still takes lastKnownCost and is flagged estimated.
        if (sourceType == "PURCHASE" && unitCostCents != null) {
            cost = unitCostCents
            estimated = 0L
        } else {
            // The flag from lastKnownCost is ignored here; with no cost history this yields 0
            // cents, marked estimated.
            cost = lastKnownCost(productId).first
            estimated = 1L
        }
        val id = Uuid.random().toString()
        insertLot(
            id = id,
            productId = productId,
            sourceMovementId = movementId,
            sourceType = sourceType,
            unitCostCents = cost,
            costIsEstimated = estimated,
            quantityInitial = quantity,
            quantityRemaining = quantity,
            baseUnit = baseUnit,
            receivedAt = createdAt,
            createdAt = createdAt,
        )
        // Returns the new lot id so the caller can link it to the movement.
        return id
    }

    /**
     * Draws quantity from open lots in openLotsFifo order, writing one consumption and one
     * remaining-quantity adjustment per lot touched, and returns the allocations in that order.
     */
    fun consumeFifo(
        movementId: String,
        productId: String,
        quantity: Double,
        saleId: String?,
        saleItemId: String?,
        createdAt: String,
    ): List<Allocation> {
        val allocations = mutableListOf<Allocation>()
        // Read before the loop so the pin can be dropped afterwards if this sale empties the
        // pinned lot.
        val activeId = activeLotId(productId)
        var remaining = quantity
        // Stays null unless the pinned lot was drawn from.
        var activeLotRemainingAfter: Double? = null
        val openLots = openLotsFifo(productId)
        for (lot in openLots) {
            if (remaining <= EPS) break
            // With 5 needed and lots holding 3 and 4, the first lot gives 3 and the second gives
            // 2, leaving it with 2.
            val take = minOf(remaining, lot.quantity_remaining)
            if (take <= EPS) continue
            // Tracks what the pinned lot holds after this draw.
            if (lot.id == activeId) activeLotRemainingAfter = lot.quantity_remaining - take
            recordConsumption(
                id = Uuid.random().toString(), lotId = lot.id, productId = productId,
                movementId = movementId, saleId = saleId, saleItemId = saleItemId,
                quantity = take, unitCostCents = lot.unit_cost_cents,
                isEstimated = lot.cost_is_estimated, createdAt = createdAt,
            )
            adjustRemaining(-take, lot.id)
            // The lot's own cost is used, so one sale can span lots with different costs.
            allocations += Allocation(lot.id, take, lot.unit_cost_cents, lot.cost_is_estimated == 1L)
            remaining -= take
        }
        // Quantity not covered by open lots is recorded without a lot at the last known cost.
        if (remaining > EPS) {
            // Always recorded as estimated, whatever flag lastKnownCost returned.
            val (cost, _) = lastKnownCost(productId)
            recordConsumption(
                id = Uuid.random().toString(), lotId = null, productId = productId,
                movementId = movementId, saleId = saleId, saleItemId = saleItemId,
                quantity = remaining, unitCostCents = cost,
                isEstimated = 1, createdAt = createdAt,
            )
            // The shortfall is returned as an allocation with a null lot id.
            allocations += Allocation(null, remaining, cost, true)
        }
        // An exhausted active lot is no longer pinned.
        if (activeLotRemainingAfter != null && activeLotRemainingAfter <= EPS) {
            // The pin row is deleted and a null-lot ACTIVE_LOT_SET is queued, all under the
            // caller's timestamp.
            db.productActiveLotQueries.deleteByProduct(productId)
            emitActiveLotSet(productId, null, null, createdAt)
        }
        return allocations
    }

    /**
     * Returns up to quantity of a sale item's consumption to its lots and reports the returned
     * amounts as negative allocations.
     */
    fun reverseSaleItem(
        saleItemId: String,
        quantity: Double,
        movementId: String?,
        baseUnit: String,
        now: String,
    ): List<Allocation> {
        val rows = consumptionQueries.selectBySaleItem(saleItemId).executeAsList()
        // A sale item with no consumption rows changes nothing and yields an empty list.
        val first = rows.firstOrNull() ?: return emptyList()
        val groups = groupByLot(rows)
        var remaining = quantity
        val result = mutableListOf<Allocation>()
        // The map keeps insertion order, so lots are reversed from the order in which they first
        // appear in the rows.
        for ((lotId, agg) in groups.entries.reversed()) {
            if (remaining <= EPS) break
            // Each group is a net amount after earlier reversals, so a lot already fully returned
            // nets to zero and is skipped.
            if (agg.qty <= EPS) continue
            // With nets of 3 for lot A and 2 for a later lot B, returning 4 gives 2 back to B and
            // then 2 to A.
            val take = minOf(remaining, agg.qty)
            val est = if (agg.estimated) 1L else 0L
            recordConsumption(
                id = Uuid.random().toString(), lotId = lotId, productId = first.product_id,
                movementId = movementId, saleId = first.sale_id, saleItemId = saleItemId,
                quantity = -take, unitCostCents = agg.cost, isEstimated = est, createdAt = now,
            )
            // An unattributed portion has no lot to refill, so it becomes a new estimated RETURN
            // lot at the recorded cost.
            if (lotId != null) {
                adjustRemaining(take, lotId)
            } else {
                insertLot(
                    id = Uuid.random().toString(), productId = first.product_id,
                    sourceMovementId = movementId, sourceType = "RETURN",
                    unitCostCents = agg.cost, costIsEstimated = 1L,
                    quantityInitial = take, quantityRemaining = take,
                    baseUnit = baseUnit, receivedAt = now, createdAt = now,
                )
            }
            // The negative quantity marks this allocation as a return.
            result += Allocation(lotId, -take, agg.cost, agg.estimated)
            remaining -= take
        }
        return result
    }

    /**
     * Fully reverses a sale by cancelling the net consumption of each pair of sale item and lot.
     */
    fun reverseSale(saleId: String, now: String) {
        val rows = consumptionQueries.selectBySale(saleId).executeAsList()
        if (rows.isEmpty()) return
        val keyed = mutableMapOf<Key, LotNet>()
        for (row in rows) {
            val key = Key(row.sale_item_id, row.lot_id)
            // Cost, estimated flag and product are taken from the first row seen for each pair.
            val existing = keyed.getOrPut(key) { LotNet(0.0, row.unit_cost_cents, row.is_estimated == 1L, row.product_id) }
            keyed[key] = existing.copy(qty = existing.qty + row.quantity)
        }
        for ((key, agg) in keyed) {
            // Pairs already netted to zero or below are skipped, so repeating the call adds no new
            // reversal.
            if (agg.qty <= EPS) continue
            recordConsumption(
                id = Uuid.random().toString(), lotId = key.lotId, productId = agg.productId,
                movementId = null, saleId = saleId, saleItemId = key.saleItemId,
                quantity = -agg.qty, unitCostCents = agg.cost,
                isEstimated = if (agg.estimated) 1L else 0L, createdAt = now,
            )
            // If the pair has neither a lot nor a sale item, or the sale item has no base unit,
            // only the negative consumption is written.
            when {
                key.lotId != null -> adjustRemaining(agg.qty, key.lotId)
                key.saleItemId != null -> {
                    // The base unit comes from the sale item, since the consumption rows do not
                    // carry one.
                    val si = db.saleItemQueries.selectById(key.saleItemId).executeAsOneOrNull()
                    val bu = si?.base_unit
                    if (bu != null) {
                        insertLot(
                            id = Uuid.random().toString(), productId = agg.productId,
                            sourceMovementId = null, sourceType = "RETURN",
                            unitCostCents = agg.cost, costIsEstimated = 1L,
                            quantityInitial = agg.qty, quantityRemaining = agg.qty,
                            baseUnit = bu, receivedAt = now, createdAt = now,
                        )
                    }
                }
            }
        }
    }

    /**
     * Moves up to quantity of a sale item's consumption from the sale to replacementMovementId,
     * lot by lot in the same reverse order as reverseSaleItem.
     */
    fun adjustSaleItem(
        saleItemId: String,
        quantity: Double,
        movementId: String,
        replacementMovementId: String,
        now: String,
    ) {
        val rows = consumptionQueries.selectBySaleItem(saleItemId).executeAsList()
        val first = rows.firstOrNull() ?: return
        val groups = groupByLot(rows)
        var remaining = quantity
        for ((lotId, agg) in groups.entries.reversed()) {
            if (remaining <= EPS) break
            if (agg.qty <= EPS) continue
            val take = minOf(remaining, agg.qty)
            val est = if (agg.estimated) 1L else 0L
            recordConsumption(
                id = Uuid.random().toString(), lotId = lotId, productId = first.product_id,
                movementId = movementId, saleId = first.sale_id, saleItemId = saleItemId,
                quantity = -take, unitCostCents = agg.cost, isEstimated = est, createdAt = now,
            )
            // The lot is refilled and then drawn again by the same amount, so its remaining
            // quantity ends where it began.
            if (lotId != null) adjustRemaining(take, lotId)
            // The replacement row drops the sale id, detaching that quantity from the sale while
            // keeping the lot, cost and sale item.
            recordConsumption(
                id = Uuid.random().toString(), lotId = lotId, productId = first.product_id,
                movementId = replacementMovementId, saleId = null, saleItemId = saleItemId,
                quantity = take, unitCostCents = agg.cost, isEstimated = est, createdAt = now,
            )
            if (lotId != null) adjustRemaining(-take, lotId)
            remaining -= take
        }
    }

    /**
     * Gives the cost of the lot the next draw would use, pinned lot first, and otherwise falls
     * back to lastKnownCost.
     */
    fun costOf(productId: String): Pair<Long, Boolean> {
        val lot = firstOpenLot(productId)
        if (lot != null) return lot.unit_cost_cents to (lot.cost_is_estimated == 1L)
        return lastKnownCost(productId)
    }

    /**
     * Describes a product's current cost for display: cents, whether estimated, origin text, what
     * the lot still holds and its unit.
     */
    data class CurrentCost(
        val cents: Long?,
        val isEstimated: Boolean,
        val originLabel: String? = null,
        val remaining: Double? = null,
        val baseUnit: String? = null,
        val isManual: Boolean = false,
    )

    /**
     * Reports the cost of the lot the next draw would use, or a fallback when no lot is open.
     */
    fun currentCost(productId: String): CurrentCost {
        val lot = firstOpenLot(productId)
        if (lot != null) {
            val origin = inventoryLots.selectLotOrigin(lot.id).executeAsOneOrNull()
            return CurrentCost(
                cents = lot.unit_cost_cents,
                isEstimated = lot.cost_is_estimated == 1L,
                originLabel = MovementTypeLabels.describe(
                    origin?.source_type, origin?.source_ref, origin?.source_folio
                ),
                remaining = lot.quantity_remaining,
                baseUnit = lot.base_unit,
                isManual = lot.id == activeLotId(productId),
            )
        }
        val (c, e) = lastKnownCost(productId)
        /**
         * With no open lot, cents is null when the only cost is the estimated zero from
         * lastKnownCost, and isEstimated is always false.
         */
        return CurrentCost(if (!e) c else null, false)
    }

    /**
     * First entry of openLotsFifo, so a pinned open lot wins over older lots.
     */
    private fun firstOpenLot(productId: String): Inventory_lot? = openLotsFifo(productId).firstOrNull()

    // Open lots in FIFO order, with the product's active lot (if still open) moved to the front.
    private fun openLotsFifo(productId: String): List<Inventory_lot> {
        // Lots at or below EPS are dropped, so leftovers from floating-point rounding are never
        // drawn.
        val lots = inventoryLots.selectOpenFifo(productId).executeAsList()
            .filter { it.quantity_remaining > EPS }
        // A pin to a lot that is no longer open is ignored here, but the pin row is left in place.
        val activeId = activeLotId(productId) ?: return lots
        val active = lots.firstOrNull { it.id == activeId } ?: return lots
        return listOf(active) + lots.filter { it.id != activeId }
    }

    /**
     * Null when the product has no pin.
     */
    private fun activeLotId(productId: String): String? =
        db.productActiveLotQueries.selectLotId(productId).executeAsOneOrNull()

    /**
     * One row of a product's open lots for display, with its origin text and whether it is pinned.
     */
    data class OpenLot(
        val id: String,
        val unitCostCents: Long,
        val isEstimated: Boolean,
        val remaining: Double,
        val receivedAt: String,
        val originLabel: String,
        val isActive: Boolean,
    )

    /**
     * Unlike openLotsFifo, keeps the query's order and applies no EPS filter; the pin only sets
     * isActive.
     */
    fun openLots(productId: String): List<OpenLot> {
        val activeId = activeLotId(productId)
        return inventoryLots.selectOpenWithOrigin(productId).executeAsList().map {
            OpenLot(
                id = it.id,
                unitCostCents = it.unit_cost_cents,
                isEstimated = it.cost_is_estimated == 1L,
                remaining = it.quantity_remaining,
                receivedAt = it.received_at,
                originLabel = MovementTypeLabels.describe(
                    it.source_type, it.source_ref, it.source_folio
                ),
                isActive = it.id == activeId,
            )
        }
    }

    /**
     * The pin row and its event are written in one transaction, so neither is kept without the
     * other.
     */
    fun setActiveLot(productId: String, lotId: String, sourceRef: String?, updatedAt: String) {
        db.transaction {
            db.productActiveLotQueries.upsert(productId, lotId, sourceRef, updatedAt)
            emitActiveLotSet(productId, lotId, sourceRef, updatedAt)
        }
    }

    fun clearActiveLot(productId: String) {
        // Uses the system clock here, whereas the other public methods take their timestamp from
        // the caller.
        val now = Clock.System.now().toString()
        db.transaction {
            db.productActiveLotQueries.deleteByProduct(productId)
            emitActiveLotSet(productId, null, null, now)
        }
    }

    private fun emitActiveLotSet(productId: String, lotId: String?, sourceRef: String?, updatedAt: String) {
        // Keyed by product apart from the product's own events, so only the latest pin or unpin for
        // a product stays queued; a null lot id means the pin was cleared.
        enqueueEvent(
            eventType = "ACTIVE_LOT_SET",
            aggregateId = "active_lot:" + productId,
            payload = InventoryLotEventPayloadDto(
                activeLot = ProductActiveLotDto(
                    productId = productId,
                    lotId = lotId,
                    sourceRef = sourceRef,
                    setAt = updatedAt,
                )
            ),
            createdAt = updatedAt,
        )
    }

    /**
     * Prefers the last reliable cost, then the last purchase cost, both marked exact; with neither
     * it returns 0 cents marked estimated.
     */
    fun lastKnownCost(productId: String): Pair<Long, Boolean> {
        inventoryLots.selectLastReliableCost(productId).executeAsOneOrNull()?.let { return it to false }
        inventoryLots.selectLastPurchaseCost(productId).executeAsOneOrNull()?.let { return it to false }
        return 0L to true
    }

    /**
     * The running net quantity for one group of consumption rows, plus the cost, flag and product
     * of its first row.
     */
    private data class LotNet(
        val qty: Double,
        val cost: Long,
        val estimated: Boolean,
        val productId: String = "",
        val baseUnitHint: String? = null,
    )

    /**
     * Groups reverseSale rows by sale item and lot, so the same lot under two items is reversed
     * separately.
     */
    data class Key(val saleItemId: String?, val lotId: String?)

    /**
     * Sums the quantities per lot id, the null lot included, so reversal rows cancel the draws
     * they follow.
     */
    private fun groupByLot(rows: List<Lot_consumption>): MutableMap<String?, LotNet> {
        val map = mutableMapOf<String?, LotNet>()
        for (row in rows) {
            val existing = map.getOrPut(row.lot_id) {
                LotNet(0.0, row.unit_cost_cents, row.is_estimated == 1L, row.product_id)
            }
            map[row.lot_id] = existing.copy(qty = existing.qty + row.quantity)
        }
        return map
    }

    /**
     * One lot's share of a draw or return; lotId is null for quantity that no lot covered.
     */
    data class Allocation(
        val lotId: String?,
        val quantity: Double,
        val unitCostCents: Long,
        val isEstimated: Boolean,
    )

    /**
     * Holds the tolerance that every quantity comparison in the ledger uses.
     */
    private companion object Defaults {
        // Quantities at or below this are treated as zero.
        const val EPS = 1e-9
    }
}
