/*
 * Keeps the point-of-sale inventory in the local database: it reads stock levels, products, unit
 * conversions, movement history and returnable sales, and writes every stock change as a movement.
 * All writes go through insertMovement, which in one transaction reads the current stock, stores
 * the movement with its before and after stock, applies the delta to the stock level, updates lots
 * through lotTracker and can queue a PENDING event. Folios come from the injected generator, and
 * returns and stock-policy or reorder settings also queue events, so the local tables and the
 * event queue change together.
 */
package com.brarolia.pos.inventory

import com.brarolia.pos.sync.EntityStateWriter
import com.brarolia.pos.sync.DocumentNumberGenerator
import com.brarolia.pos.db.Cached_product
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.InventoryConfigEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.InventoryConfigPayloadDto
import com.brarolia.pos.shared.api.dto.InventoryEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.InventoryMovementDto
import com.brarolia.pos.shared.api.dto.InventoryMovementRequest
import com.brarolia.pos.shared.api.dto.RefundCalculator
import com.brarolia.pos.shared.api.dto.SaleItemDto
import com.brarolia.pos.shared.api.dto.SaleReturnDto
import com.brarolia.pos.shared.api.dto.SaleReturnEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.SaleReturnItemDto
import com.brarolia.pos.shared.api.dto.StockLevelDto

import kotlin.math.roundToLong
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

import kotlinx.datetime.Clock
import kotlinx.serialization.json.Json

/**
 * Implements InventoryApi on one EnaroDb; the lot ledger defaults to one built on the same
 * database, so lot updates join the movement transactions opened here.
 */
@OptIn(ExperimentalUuidApi::class)
class InventoryRepository(
    private val database: EnaroDb,
    private val outbox: DocumentNumberGenerator,
    private val lotTracker: InventoryLotLedger = InventoryLotLedger(database),
) : InventoryApi {

    /**
     * One serializer for every event envelope this class encodes into the queue.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /**
     * Every row from selectExistences becomes one DTO, with no filtering in this method; blank
     * category id or name become null, and branchId is the caller's value, not a column.
     */
    override suspend fun listLowStockAlerts(branchId: String): List<StockLevelDto> {
        return database.stockLevelQueries.selectExistences().executeAsList().map { row ->
            StockLevelDto(
                productId = row.product_id,
                productName = row.product_name,
                sku = row.sku,
                barcode = row.barcode,
                categoryId = row.category_id.takeIf { it.isNotBlank() },
                categoryName = row.category_name.takeIf { it.isNotBlank() },
                branchId = branchId,
                baseUnit = row.base_unit,
                currentStock = row.quantity,
                minimumStock = row.minimum_stock,
                lastMovementAt = row.last_movement_at,
                lastMovementType = row.last_movement_type,
            )
        }
    }

    /**
     * A product with no stock-level row reads as 0.0, the same base that insertMovement uses for
     * stockBefore.
     */
    override suspend fun loadStockLevel(productId: String): Double {
        return database.stockLevelQueries.selectByProductId(productId).executeAsOneOrNull()?.quantity ?: 0.0
    }

    /**
     * The query text goes unchanged to searchByQueryOrBarcode, and each cached product is reduced
     * to a ProductLite.
     */
    override suspend fun searchProducts(query: String): List<ProductLite> {
        return database.cachedProductQueries.searchByQueryOrBarcode(query).executeAsList().map { product ->
            product.toProductSummary()
        }
    }

    override fun findProductLite(id: String): ProductLite? {
        return database.cachedProductQueries.selectById(id).executeAsOneOrNull()?.toProductSummary()
    }

    /**
     * The first option is always the given unit with factor 1.0; the others are conversions into
     * that unit from a different unit, so a row from "box" to "pc" with factor 12 gives
     * UnitOption("box", 12.0) when unit is "pc".
     */
    override suspend fun loadProduct(productId: String, unit: String): List<UnitOption> {
        val base = UnitOption(unit = unit, factorToBase = 1.0)
        val extras = database.cachedUnitConversionQueries.selectByProduct(productId).executeAsList()
            .filter { it.to_unit == unit && it.from_unit != unit }
            .map { UnitOption(unit = it.from_unit, factorToBase = it.factor) }
        return listOf(base) + extras
    }

    /**
     * Returns pages of 30 rows starting at offset; a null or blank query lists every movement
     * type, otherwise the query is matched as the movement type.
     */
    override suspend fun listProducts(
        productId: String,
        query: String?,
        limit: Int,
        offset: Int,
    ): List<InventoryMovementDto> {
        val rows = if (query.isNullOrBlank()) {
            database.inventoryMovementQueries.selectByProduct(productId, 30L, offset.toLong()).executeAsList()
        } else {
            database.inventoryMovementQueries.selectByProductAndType(productId, query, 30L, offset.toLong()).executeAsList()
        }
        // userName is always null here.
        return rows.map { row ->
            InventoryMovementDto(
                id = row.id,
                folio = row.folio,
                branchId = row.branch_id,
                productId = row.product_id,
                productName = row.product_name,
                productSku = row.sku,
                movementType = row.movement_type,
                direction = row.direction,
                quantity = row.quantity,
                unit = row.unit,
                quantityBase = row.quantity_base,
                baseUnit = row.base_unit,
                stockBefore = row.stock_before,
                stockAfter = row.stock_after,
                costPerUnitCents = row.cost_per_unit_cents,
                reference = row.reference,
                notes = row.notes,
                userId = row.user_id,
                userName = null,
                createdAt = row.created_at,
            )
        }
    }

    override suspend fun countMovements(productId: String): Long {
        return database.inventoryMovementQueries.countByProduct(productId).executeAsOne()
    }

    /**
     * True once any PURCHASE movement exists for the product; registerTransfer also writes
     * PURCHASE movements, so transfers count too.
     */
    override suspend fun hasPurchases(productId: String): Boolean {
        return database.inventoryMovementQueries.countByProductAndType(productId, "PURCHASE").executeAsOne() > 0L
    }

    override fun recordStockEntry(
        session: InventorySession,
        productId: String,
        productName: String,
        sku: String,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        unitCostCents: Long?,
        reference: String,
        notes: String,
    ): InventoryMovementDto {
        // A PURCHASE IN movement opens a lot at unitCostCents and queues
        // INVENTORY_MOVEMENT_CREATED.
        val folio = outbox.generateInvoiceNumber(session.branchId, session.registerId)
        return insertMovement(
            session, productId, productName, sku,
            "PURCHASE", "IN",
            quantity, unit, quantityBase, baseUnit,
            folio, "INVENTORY_MOVEMENT_CREATED",
            unitCostCents = unitCostCents, reference = reference, notes = notes,
        )
    }

    override fun recordStockAdjustment(
        session: InventorySession,
        productId: String,
        productName: String,
        sku: String,
        increase: Boolean,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        notes: String,
    ): InventoryMovementDto {
        val folio = outbox.generateInvoiceNumber(session.branchId, session.registerId)
        // ADJUSTMENT_IN opens a lot with no cost, because no unitCostCents is passed;
        // ADJUSTMENT_OUT consumes lots FIFO like any other exit.
        val type = if (increase) "ADJUSTMENT_IN" else "ADJUSTMENT_OUT"
        return insertMovement(
            session, productId, productName, sku,
            type, if (increase) "IN" else "OUT",
            quantity, unit, quantityBase, baseUnit,
            folio, "STOCK_ADJUSTED", notes = notes,
        )
    }

    override suspend fun createSale(
        session: InventorySession,
        saleId: String,
        folio: String,
        items: List<SaleItemDto>,
    ): List<SaleMovementRecord> {
        // Sale movements consume lots but are not queued as inventory events.
        val inserted = items.mapIndexed { index, item ->
            item.id to insertMovement(
                session, item.productId, item.productName, item.sku,
                "SALE", "OUT",
                item.quantity, item.selectedUnit, item.quantityInBaseUnit, item.baseUnit,
                "INV-V$folio-${index + 1}", "SALE", reference = folio, saleId = saleId,
                saleItemId = item.id, enqueueEvent = false,
            )
        }
        // Reads the cost of goods per sale line after all lines have consumed lots. Rows without a
        // sale item id are dropped, a null cost counts as 0, and fractions round with roundToLong,
        // so 1234.5 becomes 1235. A line with no row gets a null cost in its record.
        val cogsByLine = database.lotConsumptionQueries.selectCogsBySale(saleId).executeAsList()
            .mapNotNull { row -> row.sale_item_id?.let { id -> id to (row.cogs_cents ?: 0.0).roundToLong() } }
            .toMap()
        return inserted.map { (saleItemId, dto) -> SaleMovementRecord(saleItemId, dto.id, dto.folio, cogsByLine[saleItemId]) }
    }

    override suspend fun restoreStock(
        session: InventorySession,
        saleId: String,
        folio: String,
        items: List<SaleItemDto>,
    ) {
        items.forEachIndexed { index, item ->
            insertMovement(
                session, item.productId, item.productName, item.sku,
                "SALE_VOID", "IN",
                item.quantity, item.selectedUnit, item.quantityInBaseUnit, item.baseUnit,
                "INV-A$folio-${index + 1}", "SALE_VOID", reference = folio, saleId = saleId,
                saleItemId = item.id, enqueueEvent = false, trackLots = false,
            )
        }
    }

    override suspend fun recordVoid(saleId: String, voidedAt: String) {
        // The lot reversal for the whole sale runs in its own transaction.
        database.transaction { lotTracker.reverseSale(saleId, voidedAt) }
    }

    override fun registerWaste(
        session: InventorySession,
        productId: String,
        productName: String,
        sku: String,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        reference: String?,
        reason: String?,
        wasteCategory: String?,
    ): InventoryMovementDto {
        // With reason "broken" and category "EXPIRED" the notes become "broken — EXPIRED"; a blank
        // category is dropped, and if both are null the notes are empty.
        val folio = outbox.generateMrmNumber(session.branchId, session.registerId)
        val notes = listOfNotNull(reason, wasteCategory?.takeIf { it.isNotBlank() }).joinToString(" — ")
        return insertMovement(
            session, productId, productName, sku,
            "WASTE", "OUT",
            quantity, unit, quantityBase, baseUnit,
            folio, "WASTE_REGISTERED",
            reference = reference, notes = notes,
        )
    }

    override fun registerInternalUse(
        session: InventorySession,
        productId: String,
        productName: String,
        sku: String,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        reference: String?,
        notes: String?,
    ): InventoryMovementDto {
        // An INTERNAL_USE OUT movement consumes lots FIFO and queues INTERNAL_USE_CREATED.
        val folio = outbox.generateCashInNumber(session.branchId, session.registerId)
        return insertMovement(
            session, productId, productName, sku,
            "INTERNAL_USE", "OUT",
            quantity, unit, quantityBase, baseUnit,
            folio, "INTERNAL_USE_CREATED",
            reference = reference, notes = notes,
        )
    }

    override suspend fun processReturn(
        session: InventorySession,
        saleId: String,
        saleFolio: String,
        items: List<ReturnItemData>,
        refundMethod: String,
        reason: String,
        refundReference: String,
        note: String?,
    ): SaleReturnDto {
        // The timestamp, folio and ids are all made before the transaction opens, so every line of
        // one return shares them.
        val createdAt = Clock.System.now().toString()
        val returnFolio = outbox.generateDeviceNumber(session.branchId, session.registerId)
        val returnId = Uuid.random().toString()
        val returnEventId = Uuid.random().toString()
        // With method "NONE" every line refunds 0 and the paid-amount check is skipped.
        val applyRefund = refundMethod != "NONE"
        val movementNotes = listOfNotNull(reason, note?.takeIf { it.isNotBlank() }).joinToString(" — ")
        // A blank note is stored as null, while movementNotes holds the reason alone.
        val cleanNote = note?.takeIf { it.isNotBlank() }

        // The whole return runs in one transaction; an error on any line, such as a missing sale
        // item or a refund over the paid amount, propagates out and undoes the lines already
        // written.
        return database.transactionWithResult {
            insertSaleReturn(
                items = items,
                returnId = returnId,
                returnFolio = returnFolio,
                saleId = saleId,
                saleFolio = saleFolio,
                session = session,
                refundMethod = refundMethod,
                refundReference = refundReference,
                reason = reason,
                note = cleanNote,
                createdAt = createdAt,
                eventId = returnEventId,
                applyRefund = applyRefund,
                movementNotes = movementNotes,
            )
        }
    }

    override suspend fun hasReturns(saleId: String): Boolean {
        return database.saleReturnQueries.hasReturnsForSale(saleId).executeAsOne()
    }

    // The value is returned only while the ledger flag is not set.
    override suspend fun loadMovement(saleId: String): Long? {
        return lotTracker.lastKnownCost(saleId).takeIf { !it.second }?.first
    }

    /**
     * Same pattern as loadMovement, but reads lotTracker.costOf.
     */
    override suspend fun loadSaleLine(saleId: String): Long? {
        return lotTracker.costOf(saleId).takeIf { !it.second }?.first
    }

    /**
     * A folio with no matching sale gives null.
     */
    override fun loadSaleForReturn(folio: String): SaleForReturnDto? {
        val sale = database.saleQueries.selectByFolioForReturn(folio).executeAsOneOrNull()
            ?: return null

        val items = database.saleItemQueries.selectReturnableItems(sale.id).executeAsList()
            .map { dto ->
                val remaining = dto.quantity - dto.quantity_returned
                // Two boxes stored as 24 base units give a factor of 12; a zero quantity gives 1.0
                // instead of dividing by zero.
                val factor = if (dto.quantity == 0.0) 1.0 else dto.quantity_in_base / dto.quantity
                SaleItemForReturnDto(
                    saleItemId = dto.id,
                    productId = dto.product_id,
                    productName = dto.product_name,
                    sku = dto.sku,
                    quantitySold = dto.quantity,
                    quantityReturned = dto.quantity_returned,
                    quantityAvailable = remaining,
                    unit = dto.selected_unit,
                    baseUnit = dto.base_unit,
                    baseFactor = factor,
                    lineTotalCents = dto.line_total_cents,
                    lineDiscountCents = dto.line_discount_cents,
                )
            }

        return SaleForReturnDto(
            saleId = sale.id,
            folio = sale.folio,
            createdAt = sale.created_at,
            userId = sale.user_id,
            items = items,
        )
    }

    /**
     * Only the folio strings are returned, in the order the query gives them.
     */
    override suspend fun searchSaleFolios(prefix: String): List<String> {
        return database.saleQueries.searchByFolioPrefix(prefix).executeAsList().map { it.folio }
    }

    override suspend fun isStockEmpty(): Boolean {
        // True only when the stock-level table has no rows at all.
        return database.stockLevelQueries.countAll().executeAsOne() == 0L
    }

    override suspend fun setReorderThreshold(
        session: InventorySession,
        productId: String,
        baseUnit: String,
        threshold: Double?,
    ) {
        val now = Clock.System.now().toString()
        val eventId = Uuid.random().toString()
        // A null, zero or negative threshold clears the minimum (null in the table), and the event
        // then carries 0.0.
        val minimumStock = threshold?.takeIf { it > 0.0 }

        database.transaction {
            database.stockLevelQueries.selectByProductId(productId).executeAsOneOrNull()?.quantity
            // The row is created first if missing, so updateMinimumStock always has a row to
            // change for products that have never moved.
            database.stockLevelQueries.insertIfAbsent(productId, baseUnit, now)
            database.stockLevelQueries.updateMinimumStock(minimumStock, now, productId)

            enqueueConfigEvent(
                eventId = eventId,
                tenantId = session.tenantId,
                eventType = "STOCK_ALERT_CONFIGURED",
                // Keyed apart from the product, so it never replaces the product's pending event.
                entityKey = "stock_alert:" + productId,
                createdAt = now,
                payload = InventoryConfigPayloadDto(
                    session.userId,
                    session.branchId,
                    productId,
                    minimumStock ?: 0.0,
                    minimumStock ?: 0.0,
                ),
            )
        }
    }

    /**
     * sells_by_weight is stored as an integer; any non-zero value means true.
     */
    private fun Cached_product.toProductSummary(): ProductLite {
        return ProductLite(
            id = id, name = name, sku = sku, barcode = barcode, baseUnit = base_unit,
            sellsByWeight = sells_by_weight != 0L,
        )
    }

    /**
     * Unlike insertMovement, which appends events with eventQueueQueries.insert, config events go
     * through EntityStateWriter.replaceEntityState with an entity key, so each key's events are
     * handled by that writer.
     */
    private fun enqueueConfigEvent(
        eventId: String,
        tenantId: String,
        eventType: String,
        entityKey: String,
        createdAt: String,
        payload: InventoryConfigPayloadDto,
    ) {
        val envelope = InventoryConfigEventEnvelopeDto(eventId, tenantId, createdAt, eventType, payload)
        EntityStateWriter.replaceEntityState(
            database.eventQueueQueries,
            eventId,
            eventType,
            entityKey,
            json.encodeToString(InventoryConfigEventEnvelopeDto.serializer(), envelope),
            tenantId,
            false,
            createdAt,
        )
    }

    /**
     * Null only when there is no current tenant or it has no id; a missing auth token still gives
     * a pair, with the user id from orEmpty.
     */
    private fun currentTenantUser(): Pair<String, String>? {
        val tenant = database.tenantQueries.selectCurrent().executeAsOneOrNull() ?: return null
        val tenantId = tenant.id ?: return null
        val userId = database.authTokenQueries.selectCurrent().executeAsOneOrNull()?.user_id.orEmpty()
        return tenantId to userId
    }

    /**
     * No stored value means the policy "WARN".
     */
    override suspend fun loadStockPolicy(): String {
        return database.appMetadataQueries.selectByKey("stock_policy").executeAsOneOrNull()
            ?: "WARN"
    }

    override suspend fun saveStockPolicy(policy: String) {
        val now = Clock.System.now().toString()
        database.transaction {
            database.appMetadataQueries.upsert("stock_policy", policy)
            // Without a tenant the lambda returns early: the upsert is still committed, but no
            // event is queued.
            val (tenantId, userId) = currentTenantUser() ?: return@transaction
            enqueueConfigEvent(
                eventId = Uuid.random().toString(),
                tenantId = tenantId,
                eventType = "STOCK_POLICY_SET",
                entityKey = "stock_policy",
                createdAt = now,
                payload = InventoryConfigPayloadDto(userId, stockPolicy = policy),
            )
        }
    }

    /**
     * Null means the product has no override of its own.
     */
    override suspend fun loadProductStockPolicy(productId: String): String? {
        return database.appMetadataQueries.selectByKey("stock_policy:" + productId).executeAsOneOrNull()
    }

    // A null policy removes the product-specific override.
    override suspend fun saveProductStockPolicy(productId: String, policy: String?) {
        val key = "stock_policy:" + productId
        val now = Clock.System.now().toString()
        database.transaction {
            if (policy == null) {
                // Deleting and upserting both queue the same event type; for a delete the
                // payload's stockPolicy is null.
                database.appMetadataQueries.deleteByKey(key)
            } else {
                database.appMetadataQueries.upsert(key, policy)
            }
            val (tenantId, userId) = currentTenantUser() ?: return@transaction
            enqueueConfigEvent(
                eventId = Uuid.random().toString(),
                tenantId = tenantId,
                eventType = "STOCK_POLICY_SET",
                entityKey = key,
                createdAt = now,
                payload = InventoryConfigPayloadDto(userId, productId = productId, stockPolicy = policy),
            )
        }
    }

    /**
     * Records an incoming PURCHASE movement that still opens a lot at unitCostCents but queues no
     * event. A given folio and movementId are used as they are; otherwise a folio is generated and
     * the id is random.
     */
    override fun registerTransfer(
        session: InventorySession,
        productId: String,
        productName: String,
        sku: String?,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        unitCostCents: Long?,
        reference: String?,
        notes: String?,
        movementId: String?,
        folio: String?,
    ): InventoryMovementDto {
        val movementFolio = folio ?: outbox.generateInvoiceNumber(session.branchId, session.registerId)
        return insertMovement(
            session, productId, productName, sku,
            "PURCHASE", "IN",
            quantity, unit, quantityBase, baseUnit,
            movementFolio, "INVENTORY_MOVEMENT_CREATED",
            unitCostCents = unitCostCents, reference = reference, notes = notes,
            enqueueEvent = false, movementId = movementId,
        )
    }

    /**
     * The single path for stock changes. Direction "IN" adds quantityBase and any other direction
     * subtracts it. trackLots chooses lot handling, enqueueEvent chooses whether an event is
     * queued, and updateReturned with a sale item id updates that line's returned quantity.
     */
    private fun insertMovement(
        session: InventorySession,
        productId: String,
        productName: String,
        sku: String?,
        movementType: String,
        direction: String,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        folio: String,
        eventType: String,
        unitCostCents: Long? = null,
        reference: String? = null,
        notes: String? = null,
        saleId: String? = null,
        saleItemId: String? = null,
        updateReturned: Boolean = false,
        enqueueEvent: Boolean = true,
        trackLots: Boolean = true,
        movementId: String? = null,
    ): InventoryMovementDto {
        val createdAt = Clock.System.now().toString()
        val id = movementId ?: Uuid.random().toString()
        // An event id is made even when no event is queued.
        val eventId = Uuid.random().toString()
        // IN with 2.5 base units gives +2.5; OUT gives -2.5, so stock 10 before becomes 7.5 after.
        val delta = if (direction == "IN") quantityBase else -quantityBase

        return database.transactionWithResult {
            // Stock is read inside the transaction, so stockBefore and stockAfter match the delta
            // applied below.
            val stockBefore = database.stockLevelQueries.selectByProductId(productId).executeAsOneOrNull()?.quantity ?: 0.0
            val stockAfter = stockBefore + delta
            database.inventoryMovementQueries.insert(
                id, folio, session.tenantId, session.branchId, productId, productName, sku,
                movementType, direction, quantity, unit, quantityBase, baseUnit,
                stockBefore, stockAfter, unitCostCents, reference, notes, saleId, saleItemId,
                session.userId, createdAt, null,
            )
            // insertIfAbsent must come before applyDelta, or a product's first movement would have
            // no row to update.
            database.stockLevelQueries.insertIfAbsent(productId, baseUnit, createdAt)
            database.stockLevelQueries.applyDelta(delta, createdAt, movementType, createdAt, productId)

            if (updateReturned && saleItemId != null) {
                // Only return movements set updateReturned, so a return line's extra waste
                // movement does not count the quantity twice.
                database.saleItemQueries.updateQuantityReturned(quantity, saleItemId)
            }

            // Entries open lots, returns restore them, any other exit consumes them.
            if (trackLots) {
                // IN movements of other types, such as SALE_VOID, touch no lots even when
                // trackLots is true.
                if (direction == "IN" && (movementType == "PURCHASE" || movementType == "ADJUSTMENT_IN")) {
                    lotTracker.recordMovement(id, productId, movementType, quantityBase, baseUnit, unitCostCents, createdAt)
                } else if (direction == "IN" && movementType == "RETURN") {
                    // A RETURN IN needs a non-null saleItemId; without one, the !! throws and the
                    // transaction rolls back.
                    lotTracker.reverseSaleItem(saleItemId!!, quantityBase, id, baseUnit, createdAt)
                } else if (direction == "OUT") {
                    lotTracker.consumeFifo(id, productId, quantityBase, saleId, saleItemId, createdAt)
                }
            }

            if (enqueueEvent) {
                // The request carries the same ids, stock values and timestamp as the stored row,
                // so the queued event matches the local movement.
                val request = InventoryMovementRequest(
                    id, folio, session.branchId, productId, movementType, direction,
                    quantity, unit, quantityBase, baseUnit, stockBefore, stockAfter,
                    unitCostCents, reference, notes, saleId, saleItemId, session.userId, createdAt,
                )
                val envelope = InventoryEventEnvelopeDto(eventId, session.tenantId, createdAt, eventType, request)
                database.eventQueueQueries.insert(
                    eventId,
                    eventType,
                    json.encodeToString(InventoryEventEnvelopeDto.serializer(), envelope),
                    "PENDING",
                    0L,
                    10L,
                    createdAt,
                    session.tenantId,
                )
            }

            // The returned DTO has no user name and no sale ids, even when they were stored.
            InventoryMovementDto(
                id, folio, session.branchId, productId, productName, sku, movementType, direction,
                quantity, unit, quantityBase, baseUnit, stockBefore, stockAfter, unitCostCents,
                reference, notes, session.userId, null, createdAt,
            )
        }
    }

    /**
     * Runs inside processReturn's transaction. Each line checks its refund, writes a RETURN IN
     * movement, writes a WASTE OUT movement when the destination is "WASTE", and stores its return
     * item. Then the return header and one SALE_RETURN_REGISTERED event are written.
     */
    private fun insertSaleReturn(
        items: List<ReturnItemData>,
        returnId: String,
        returnFolio: String,
        saleId: String,
        saleFolio: String,
        session: InventorySession,
        refundMethod: String,
        refundReference: String,
        reason: String,
        note: String?,
        createdAt: String,
        eventId: String,
        applyRefund: Boolean,
        movementNotes: String,
    ): SaleReturnDto {
        // A missing sale item throws, which aborts the whole return.
        val returnItems = items.map { item ->
            val saleItem = database.saleItemQueries.selectById(item.saleItemId).executeAsOneOrNull()
                ?: error("Renglon de venta no encontrado: ${item.saleItemId}")

            // The refund of a line may never exceed what was paid for it.
            val refundCents = if (applyRefund) {
                // The sale item is read before its return movement updates quantity_returned, so
                // the calculator sees the returned quantity from before this line.
                val lineRefundCents = RefundCalculator.lineRefundCents(
                    saleItem.line_total_cents,
                    saleItem.line_discount_cents,
                    saleItem.quantity,
                    saleItem.quantity_returned,
                    item.quantity,
                )
                val paidCents = (saleItem.line_total_cents - saleItem.line_discount_cents).coerceAtLeast(0L)
                val refundedCents = database.saleReturnItemQueries.sumRefundedForSaleItem(item.saleItemId).executeAsOne()
                // With a total of 1000 and a discount of 200, 800 was paid; after 500 already
                // refunded, a new 400 fails the check. Return items of this same return are
                // inserted first, so later lines see them in the sum.
                check(refundedCents + lineRefundCents <= paidCents) {
                    "El reembolso de ${item.productName} excede lo pagado del renglon"
                }
                lineRefundCents
            } else {
                0L
            }

            // For waste-bound lines, the return movement leaves lots alone, and adjustSaleItem
            // below handles them with both movement ids.
            val returnMovement = insertMovement(
                session, item.productId, item.productName, item.sku,
                "RETURN", "IN",
                item.quantity, item.unit, item.quantityBase, item.baseUnit,
                returnFolio, "RETURN_PROCESSED",
                reference = saleFolio, notes = movementNotes, saleId = saleId,
                saleItemId = item.saleItemId, updateReturned = true,
                trackLots = item.destination != "WASTE",
            )
            val wasteMovement = if (item.destination == "WASTE") {
                // Stock goes up by the returned quantity and then back down, so 10 becomes 12 and
                // then 10 again; both movements share the return folio and each queues its own
                // event.
                insertMovement(
                    session, item.productId, item.productName, item.sku,
                    "WASTE", "OUT",
                    item.quantity, item.unit, item.quantityBase, item.baseUnit,
                    returnFolio, "WASTE_REGISTERED",
                    reference = item.wasteCategory, notes = "Devolución $returnFolio", saleId = saleId,
                    saleItemId = item.saleItemId, trackLots = false,
                )
            } else {
                null
            }
            if (wasteMovement != null) {
                lotTracker.adjustSaleItem(item.saleItemId, item.quantityBase, returnMovement.id, wasteMovement.id, createdAt)
            }

            val returnItemId = Uuid.random().toString()
            database.saleReturnItemQueries.insert(
                returnItemId, returnId, item.saleItemId, item.productId, item.productName, item.sku,
                item.quantity, item.unit, item.quantityBase, item.baseUnit, refundCents,
                item.destination, item.wasteCategory, returnMovement.id, wasteMovement?.id,
            )
            SaleReturnItemDto(
                returnItemId, returnId, item.saleItemId, item.productId, item.productName, item.sku,
                item.quantity, item.unit, item.quantityBase, item.baseUnit, refundCents,
                item.destination, item.wasteCategory, returnMovement.id, wasteMovement?.id,
            )
        }

        // The header's total is the sum of the line refunds, so it is 0 when no refund applies.
        val refundTotalCents = returnItems.sumOf { it.refundAmountCents }
        database.saleReturnQueries.insert(
            returnId, returnFolio, saleId, saleFolio, session.tenantId, session.branchId, session.registerId,
            session.userId, refundMethod, refundTotalCents, refundReference, reason, note, createdAt,
        )
        // The DTO sent in the event holds the return items built above, so it matches the rows
        // just written.
        val saleReturn = SaleReturnDto(
            returnId, returnFolio, saleId, saleFolio, session.branchId, session.registerId, session.userId,
            refundMethod, refundTotalCents, refundReference, reason, note, null, createdAt, returnItems,
        )
        val envelope = SaleReturnEventEnvelopeDto(eventId, session.tenantId, createdAt, "SALE_RETURN_REGISTERED", saleReturn)
        database.eventQueueQueries.insert(
            eventId,
            "SALE_RETURN_REGISTERED",
            json.encodeToString(SaleReturnEventEnvelopeDto.serializer(), envelope),
            "PENDING",
            0L,
            10L,
            createdAt,
            session.tenantId,
        )
        return saleReturn
    }
}
