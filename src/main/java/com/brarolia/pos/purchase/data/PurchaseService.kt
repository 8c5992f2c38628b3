/*
 * Manages supplier purchases in the local database: it creates and edits draft purchases, cancels
 * them, receives goods against their lines, and reads them back with their receptions. Each of the
 * four write paths runs inside database.transaction and ends with publishEvent, which queues a
 * JSON event envelope in that same transaction, so data rows and the queued event commit or roll
 * back together. Status moves from DRAFT to PARTIAL or COMPLETE through receiveItems, or to
 * CANCELLED through deletePurchase. Edits and cancellation require DRAFT, while receptions refuse
 * only COMPLETE and CANCELLED. After a reception commits, each received line is also passed to
 * InventoryApi.registerTransfer.
 */
package com.brarolia.pos.purchase.data

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.db.Purchase
import com.brarolia.pos.db.Purchase_item
import com.brarolia.pos.inventory.InventoryApi
import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.dto.PurchaseCancelRequest
import com.brarolia.pos.shared.api.dto.PurchaseDto
import com.brarolia.pos.shared.api.dto.PurchaseEventEnvelopeDto
import com.brarolia.pos.shared.api.dto.PurchaseItemDto
import com.brarolia.pos.shared.api.dto.PurchaseItemRequest
import com.brarolia.pos.shared.api.dto.PurchaseRequest
import com.brarolia.pos.shared.api.dto.ReceptionDto
import com.brarolia.pos.shared.api.dto.ReceptionItemDto
import com.brarolia.pos.shared.api.dto.ReceptionItemRequest
import com.brarolia.pos.shared.api.dto.ReceptionRequest
import com.brarolia.pos.shared.api.pricing.PriceTierResolver
import com.brarolia.pos.sync.DocumentNumberGenerator
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.datetime.Clock
import kotlin.uuid.ExperimentalUuidApi
import kotlin.uuid.Uuid

/**
 * The opt-in is required because every row, event and transfer id here comes from the experimental
 * kotlin.uuid.Uuid.random().
 */
@OptIn(ExperimentalUuidApi::class)
class PurchaseService(
    private val database: EnaroDb,
    private val folioGenerator: DocumentNumberGenerator,
    private val eventPublisher: InventoryApi,
) : PurchaseRepository {

    /**
     * Receive goods for selected lines ([receivedQuantities] keyed by purchase_item id):
     * persists a reception, updates each line and the purchase status, publishes
     * RECEPTION_REGISTERED, and then registers each received line through [InventoryApi].
     */
    override suspend fun receiveItems(
        session: InventorySession,
        purchaseId: String,
        receivedQuantities: Map<String, Double>,
    ): String {
        // The purchase header is read before any write because its folio, supplier and invoice
        // folio feed both the event and the inventory transfer reasons.
        val purchase = database.purchaseQueries.selectById(purchaseId).executeAsOneOrNull()
            ?: throw PurchaseDataException("Compra no encontrada")
        // DRAFT and PARTIAL purchases are both accepted, so a purchase can take several receptions
        // until every line is covered.
        if (purchase.status == "COMPLETE" || purchase.status == "CANCELLED") {
            throw PurchaseDataException("La compra ya no admite recepciones")
        }
        val items = database.purchaseItemQueries.selectByPurchase(purchaseId).executeAsList()
        // Validate first (no writes yet).
        val entries = items.mapNotNull { item ->
            val quantity = receivedQuantities[item.id] ?: 0.0
            // Lines with no entry in the map, or with zero or negative quantities, are skipped
            // rather than rejected.
            if (quantity <= 0.0) return@mapNotNull null
            val pending = item.expected_quantity - item.received_quantity
            // The 0.0001 tolerance absorbs floating-point drift. For example, with 3 pending,
            // receiving 3.00005 passes but 3.001 throws.
            if (quantity > pending + 0.0001) {
                throw PurchaseDataException("Recibes más de lo pendiente en ${item.product_name ?: "producto"}")
            }
            // The factor converts purchase units to base units. For example, 2 boxes expected with
            // 24 base units expected gives a factor of 12, so receiving 1.5 boxes yields 18 base
            // units. A zero expected quantity falls back to a factor of 1 to avoid dividing by
            // zero.
            val factor = if (item.expected_quantity == 0.0) 1.0 else item.quantity_expected_base / item.expected_quantity
            val baseReceived = quantity * factor
            // The line status uses the same tolerance. For example, with 1 of 3 already received,
            // receiving 2 reaches 3, which is at least 2.9999, so the line becomes COMPLETE.
            val lineStatus = if (item.received_quantity + quantity >= item.expected_quantity - 0.0001) "COMPLETE" else "PARTIAL"
            // The snapshot carries all validated values into the write phase, so that phase never
            // rereads purchase_item rows it is about to change. costPerBaseCents is the unit cost
            // spread over the factor, for example 1200 cents per box over a factor of 12.
            ReceptionLine(
                purchaseItemId = item.id,
                productId = item.product_id,
                productName = item.product_name,
                sku = item.sku,
                unit = item.unit,
                baseUnit = item.base_unit,
                unitCostCents = item.unit_cost_cents,
                costPerBaseCents = MoneyFormatter.divideAmount(item.unit_cost_cents, factor),
                qty = quantity,
                base = baseReceived,
                newStatus = lineStatus,
            )
        }
        // The method throws here, before any id, folio or row is created, when every requested
        // quantity was skipped.
        if (entries.isEmpty()) throw PurchaseDataException("Ingresa al menos una cantidad a recibir")

        // Lines left out of this reception count with their previous received quantity. A single
        // earlier partial line therefore keeps the whole purchase PARTIAL.
        val allComplete = items.all { item ->
            val received = entries.firstOrNull { it.purchaseItemId == item.id }?.qty ?: 0.0
            item.received_quantity + received >= item.expected_quantity - 0.0001
        }
        val newStatus = if (allComplete) "COMPLETE" else "PARTIAL"
        // The instant string is ISO-8601 in UTC, so the text before 'T' is the UTC calendar date
        // stored as the reception date.
        val now = Clock.System.now().toString()
        val receivedAt = now.substringBefore("T")
        val receptionId = Uuid.random().toString()
        // The folio comes from the session's branch and register and is generated outside the
        // transaction, so it is consumed even if the transaction later fails.
        val receptionFolio = folioGenerator.generateReceiptNumber(session.branchId, session.registerId)
        // Pre-generated transfer id and invoice folio for each received line.
        val makeLinks = entries.associate { entry ->
            entry.purchaseItemId to (Uuid.random().toString() to folioGenerator.generateInvoiceNumber(session.branchId, session.registerId))
        }

        // The reception header, its items, the line updates, the purchase status and the queued
        // event all commit atomically.
        database.transaction {
            database.receptionQueries.insert(
                id = receptionId, folio = receptionFolio, purchase_id = purchaseId,
                branch_id = session.branchId, reception_date = receivedAt,
                user_id = session.userId, created_at = now,
            )
            entries.forEach { entry ->
                database.receptionItemQueries.insert(
                    id = Uuid.random().toString(), reception_id = receptionId,
                    purchase_item_id = entry.purchaseItemId, product_id = entry.productId,
                    product_name = entry.productName, received_quantity = entry.qty,
                    unit = entry.unit, quantity_base = entry.base,
                    unit_cost_cents = entry.unitCostCents,
                )
                // addReceived receives both the purchase-unit and base-unit quantities along with
                // the line's new status computed during validation.
                database.purchaseItemQueries.addReceived(entry.qty, entry.base, entry.newStatus, entry.purchaseItemId)
            }
            database.purchaseQueries.updateStatus(newStatus, purchaseId)
            // The transfer ids and invoice folios come from makeLinks, so the queued event carries
            // the same identifiers that the later registerTransfer calls use.
            val eventItems = entries.map { entry ->
                val (transferId, invoiceFolio) = makeLinks.getValue(entry.purchaseItemId)
                ReceptionItemRequest(
                    purchaseItemId = entry.purchaseItemId,
                    productId = entry.productId, quantity = entry.qty, unit = entry.unit,
                    quantityBase = entry.base, unitCostCents = entry.unitCostCents,
                    transferId = transferId, invoiceFolio = invoiceFolio,
                )
            }
            // The status sent in the event is the purchase-level status computed above, not the
            // per-line statuses.
            val request = ReceptionRequest(
                id = receptionId, folio = receptionFolio, purchaseId = purchaseId,
                purchaseFolio = purchase.folio, branchId = session.branchId,
                supplierId = purchase.supplier_id, invoiceFolio = purchase.invoice_folio,
                receptionDate = receivedAt, items = eventItems, status = newStatus,
                userId = session.userId, createdAt = now,
            )
            publishEvent(session, "RECEPTION_REGISTERED", json.encodeToJsonElement(ReceptionRequest.serializer(), request), now, purchaseId)
        }

        // Inventory moves are registered after the reception transaction commits, one call per line.
        entries.forEach { entry ->
            val (transferId, invoiceFolio) = makeLinks.getValue(entry.purchaseItemId)
            // These calls run with the reception already committed, one per received line in entry
            // order. Each receives the base quantity and the cost per base unit, and null names or
            // SKUs are sent as empty strings.
            eventPublisher.registerTransfer(
                session = session,
                productId = entry.productId,
                productName = entry.productName.orEmpty(),
                sku = entry.sku.orEmpty(),
                quantity = entry.qty,
                unit = entry.unit,
                baseQuantity = entry.base,
                baseUnit = entry.baseUnit,
                costPerBaseCents = entry.costPerBaseCents,
                sourceMovementFolio = purchase.folio,
                reason = "Recepción $receptionFolio — factura ${purchase.invoice_folio}",
                transferId = transferId,
                invoiceFolio = invoiceFolio,
            )
        }
        // The caller gets the new purchase status, either PARTIAL or COMPLETE, rather than the
        // reception id.
        return newStatus
    }

    /**
     * The method returns the cost that the query reports for this exact product and unit pair, or
     * null when the query finds no row.
     */
    override fun lastUnitCost(productId: String, unit: String): Long? {
        val exactCost = database.purchaseItemQueries.selectLastCostForUnit(productId, unit).executeAsOneOrNull()
        if (exactCost != null) return exactCost

        return null
    }

    override fun salePriceCents(productId: String): Long? {
        // Pricing comes from cached price tiers, not from purchase costs.
        val tiers = database.cachedPriceTierQueries.selectByProduct(productId).executeAsList()
        if (tiers.isEmpty()) return null
        val dtos = tiers.map { PriceTierDto(it.id, it.min_quantity, it.max_quantity, it.price_per_unit) }
        // The tiers are resolved for a quantity of one. If no tier applies, the price of the tier
        // with the lowest minimum quantity is used, and an empty tier list returns null earlier.
        val resolved = PriceTierResolver.resolveLineTotal(1.0, dtos)?.unitPrice
            ?: dtos.minByOrNull { it.minQuantity }?.pricePerUnit
            ?: return null
        val unitCostCents = resolved.let(MoneyFormatter::toCents)
        // A price that converts to zero or a negative number of cents is reported as null, the
        // same as having no price.
        return unitCostCents.takeIf { it > 0L }
    }

    override suspend fun createPurchase(
        session: InventorySession,
        supplierId: String,
        supplierName: String,
        invoiceFolio: String,
        purchaseDate: String,
        items: List<PurchaseItemInput>,
    ): PurchaseDto {
        if (items.isEmpty()) throw PurchaseDataException("Agrega al menos una partida a la compra")
        // Invoice folios must be unique per supplier, and this check runs before any id or folio
        // is generated.
        if (database.purchaseQueries.countDuplicateInvoice(supplierId, invoiceFolio).executeAsOne() > 0L) {
            throw PurchaseDataException("Ya existe una compra con la factura '$invoiceFolio' para este proveedor")
        }
        val now = Clock.System.now().toString()
        val purchaseId = Uuid.random().toString()
        val folio = folioGenerator.generatePurchaseNumber(session.branchId, session.registerId)
        // The header total is the sum of each input's computed line total, and the same
        // computation is stored on every item row.
        val total = items.sumOf { it.computeTotalCostCents() }
        // The ids are generated once and paired with their inputs, so the stored rows, the event
        // items and the returned DTO share the same item ids.
        val itemIds = items.map { Uuid.random().toString() to it }

        // A new purchase is stored as DRAFT, the only status that updatePurchase and
        // deletePurchase accept.
        database.transaction {
            database.purchaseQueries.insert(
                id = purchaseId, folio = folio, tenant_id = session.tenantId, branch_id = session.branchId,
                supplier_id = supplierId, supplier_name = supplierName, invoice_folio = invoiceFolio,
                purchase_date = purchaseDate, status = "DRAFT", total_cost_cents = total,
                user_id = session.userId, created_at = now,
            )
            itemIds.forEach { (id, input) ->
                database.purchaseItemQueries.insert(
                    id = id, purchase_id = purchaseId, product_id = input.productId,
                    product_name = input.productName, sku = input.sku,
                    expected_quantity = input.expectedQuantity, unit = input.unit,
                    base_unit = input.baseUnit, quantity_expected_base = input.quantityExpectedBase,
                    unit_cost_cents = input.unitCostCents, line_total_cents = input.computeTotalCostCents(),
                )
            }
            val eventItems = itemIds.map { (id, input) ->
                PurchaseItemRequest(
                    id = id,
                    productId = input.productId,
                    productName = input.productName.trim().takeIf { it.isNotBlank() && it != input.productId },
                    sku = input.sku?.trim()?.takeIf(String::isNotBlank),
                    expectedQuantity = input.expectedQuantity, unit = input.unit,
                    baseUnit = input.baseUnit, quantityExpectedBase = input.quantityExpectedBase,
                    unitCostCents = input.unitCostCents, lineTotalCents = input.computeTotalCostCents(),
                )
            }
            val request = PurchaseRequest(
                id = purchaseId, folio = folio, branchId = session.branchId,
                supplierId = supplierId, invoiceFolio = invoiceFolio,
                purchaseDate = purchaseDate, totalCostCents = total,
                items = eventItems, userId = session.userId, createdAt = now,
            )
            publishEvent(session, "PURCHASE_CREATED", json.encodeToJsonElement(PurchaseRequest.serializer(), request), now, purchaseId)
        }
        // The result is built from the inputs instead of rereading the database, with every line
        // reported as PENDING.
        return PurchaseDto(
            id = purchaseId, folio = folio, branchId = session.branchId, supplierId = supplierId,
            supplierName = supplierName, invoiceFolio = invoiceFolio, purchaseDate = purchaseDate,
            status = "DRAFT", totalCostCents = total, userId = session.userId,
            createdAt = now,
            items = itemIds.map { (id, input) ->
                PurchaseItemDto(
                    id = id, purchaseId = purchaseId, productId = input.productId,
                    productName = input.productName, sku = input.sku,
                    expectedQuantity = input.expectedQuantity, unit = input.unit,
                    baseUnit = input.baseUnit, quantityExpectedBase = input.quantityExpectedBase,
                    unitCostCents = input.unitCostCents,
                    lineTotalCents = input.computeTotalCostCents(),
                    status = "PENDING",
                )
            },
        )
    }

    override suspend fun updatePurchase(
        session: InventorySession,
        purchaseId: String,
        supplierId: String,
        supplierName: String,
        invoiceFolio: String,
        purchaseDate: String,
        items: List<PurchaseItemInput>,
    ): PurchaseDto {
        // The empty-items check runs before the draft lookup, so an empty edit fails even for a
        // missing purchase.
        if (items.isEmpty()) throw PurchaseDataException("Agrega al menos una partida a la compra")
        // The existing row is kept for its folio and created_at, which the update event repeats
        // unchanged.
        val existing = requireDraftPurchase(purchaseId, action = "editarse")
        // The duplicate check excludes this purchase, so keeping its own invoice folio is allowed.
        if (database.purchaseQueries.countDuplicateInvoiceExcluding(supplierId, invoiceFolio, purchaseId).executeAsOne() > 0L) {
            throw PurchaseDataException("Ya existe una compra con la factura '$invoiceFolio' para este proveedor")
        }
        val now = Clock.System.now().toString()
        val total = items.sumOf { it.computeTotalCostCents() }
        // Every edit replaces all lines with freshly generated ids, so purchase_item ids do not
        // survive an update.
        val itemIds = items.map { Uuid.random().toString() to it }

        database.transaction {
            database.purchaseQueries.updateHeader(
                supplier_id = supplierId,
                supplier_name = supplierName,
                invoice_folio = invoiceFolio,
                purchase_date = purchaseDate,
                total_cost_cents = total,
                id = purchaseId,
            )
            // Deleting the old lines before inserting the new set is safe only because the
            // purchase is DRAFT and has no receptions pointing at its lines.
            database.purchaseItemQueries.deleteByPurchaseId(purchaseId)
            itemIds.forEach { (id, input) ->
                database.purchaseItemQueries.insert(
                    id = id,
                    purchase_id = purchaseId,
                    product_id = input.productId,
                    product_name = input.productName,
                    sku = input.sku,
                    expected_quantity = input.expectedQuantity,
                    unit = input.unit,
                    base_unit = input.baseUnit,
                    quantity_expected_base = input.quantityExpectedBase,
                    unit_cost_cents = input.unitCostCents,
                    line_total_cents = input.computeTotalCostCents(),
                )
            }
            val eventItems = itemIds.map { (id, input) ->
                PurchaseItemRequest(
                    id = id,
                    productId = input.productId,
                    productName = input.productName.trim().takeIf { it.isNotBlank() && it != input.productId },
                    sku = input.sku?.trim()?.takeIf(String::isNotBlank),
                    expectedQuantity = input.expectedQuantity,
                    unit = input.unit,
                    baseUnit = input.baseUnit,
                    quantityExpectedBase = input.quantityExpectedBase,
                    unitCostCents = input.unitCostCents,
                    lineTotalCents = input.computeTotalCostCents(),
                )
            }
            val request = PurchaseRequest(
                id = purchaseId,
                folio = existing.folio,
                branchId = session.branchId,
                supplierId = supplierId,
                invoiceFolio = invoiceFolio,
                purchaseDate = purchaseDate,
                totalCostCents = total,
                items = eventItems,
                userId = session.userId,
                createdAt = existing.created_at,
            )
            publishEvent(session, "PURCHASE_UPDATED", json.encodeToJsonElement(PurchaseRequest.serializer(), request), now, purchaseId)
        }

        // Unlike createPurchase, the result is reread through getPurchase, so it reflects stored
        // values and cached product names.
        return getPurchase(purchaseId) ?: throw PurchaseDataException("No se pudo releer la compra editada")
    }

    /**
     * Cancellation only sets the status to CANCELLED. The purchase and its lines stay in the
     * database.
     */
    override fun deletePurchase(session: InventorySession, purchaseId: String) {
        requireDraftPurchase(purchaseId, action = "cancelarse")
        val now = Clock.System.now().toString()
        database.transaction {
            database.purchaseQueries.updateStatus("CANCELLED", purchaseId)
            val request = PurchaseCancelRequest(
                id = purchaseId,
                userId = session.userId,
                cancelledAt = now,
            )
            publishEvent(session, "PURCHASE_CANCELLED", json.encodeToJsonElement(PurchaseCancelRequest.serializer(), request), now, purchaseId)
        }
    }

    private fun requireDraftPurchase(purchaseId: String, action: String): Purchase {
        val purchase = database.purchaseQueries.selectById(purchaseId).executeAsOneOrNull()
            ?: throw PurchaseDataException("Compra no encontrada")
        // Any status other than DRAFT or CANCELLED is reported as having received goods. The
        // action word is placed into the message text.
        if (purchase.status != "DRAFT") {
            val motivo = when (purchase.status) {
                "CANCELLED" -> "ya está cancelada"
                else -> "ya tiene mercancía recibida"
            }
            throw PurchaseDataException("Esta compra $motivo y no puede $action")
        }
        return purchase
    }

    // The page size is fixed at 20; [limit] is not used.
    override fun listPurchases(search: String?, supplierId: String?, status: String?, limit: Int, offset: Int): List<PurchaseDto> =
        database.purchaseQueries.selectFiltered(
            status = status.orEmpty().ifBlank { null },
            supplierId = supplierId.orEmpty().ifBlank { null },
            query = search?.trim().orEmpty().ifBlank { null },
            limit = 20,
            offset = offset.toLong(),
        ).executeAsList().map { it.toPurchaseDto(items = emptyList(), receptions = null) }

    /**
     * The filter normalisation matches listPurchases, so this count and the listed pages describe
     * the same result set.
     */
    override fun findPurchases(search: String?, supplierId: String?, status: String?): Long =
        database.purchaseQueries.countFiltered(
            status = status.orEmpty().ifBlank { null },
            supplierId = supplierId.orEmpty().ifBlank { null },
            query = search?.trim().orEmpty().ifBlank { null },
        ).executeAsOne()

    override fun getPurchase(purchaseId: String): PurchaseDto? {
        // A missing purchase yields null here, whereas the write methods throw.
        val purchase = database.purchaseQueries.selectById(purchaseId).executeAsOneOrNull() ?: return null
        val items = database.purchaseItemQueries.selectByPurchase(purchaseId).executeAsList().map { item ->
            item.toPurchaseItemDto()
        }
        // Each reception runs its own query for its items, so the number of queries grows with the
        // number of receptions.
        val receptions = database.receptionQueries.selectByPurchase(purchaseId).executeAsList().map { reception ->
            val receptionItems = database.receptionItemQueries.selectByReception(reception.id).executeAsList().map { item ->
                ReceptionItemDto(
                    purchaseItemId = item.purchase_item_id, productId = item.product_id, productName = item.product_name,
                    receivedQuantity = item.received_quantity, unit = item.unit,
                    quantityBase = item.quantity_base, unitCostCents = item.unit_cost_cents,
                )
            }
            ReceptionDto(
                id = reception.id, folio = reception.folio, purchaseId = reception.purchase_id,
                branchId = reception.branch_id, receptionDate = reception.reception_date,
                userId = reception.user_id, createdAt = reception.created_at,
                items = receptionItems,
            )
        }
        // Unlike listPurchases, the detail view carries both the items and the receptions.
        return purchase.toPurchaseDto(items, receptions)
    }

    /**
     * listPurchases passes empty items and null receptions, so list entries are header-only.
     */
    private fun Purchase.toPurchaseDto(items: List<PurchaseItemDto>, receptions: List<ReceptionDto>?): PurchaseDto =
        PurchaseDto(
            id = id, folio = folio, branchId = branch_id, supplierId = supplier_id,
            supplierName = supplier_name, invoiceFolio = invoice_folio,
            purchaseDate = purchase_date, status = status, totalCostCents = total_cost_cents,
            userId = user_id, createdAt = created_at,
            items = items, receptions = receptions,
        )

    /**
     * A blank stored SKU falls back to the cached product's SKU, which can be null too.
     */
    private fun Purchase_item.toPurchaseItemDto(): PurchaseItemDto {
        return PurchaseItemDto(
            id = id, purchaseId = purchase_id, productId = product_id,
            productName = resolveProductName(),
            sku = sku?.takeIf(String::isNotBlank)
                ?: database.cachedProductQueries.selectById(product_id).executeAsOneOrNull()?.sku,
            expectedQuantity = expected_quantity, receivedQuantity = received_quantity,
            unit = unit, baseUnit = base_unit, quantityExpectedBase = quantity_expected_base,
            quantityReceivedBase = quantity_received_base, unitCostCents = unit_cost_cents,
            lineTotalCents = line_total_cents, status = status,
        )
    }

    /**
     * The cached product name takes precedence over the name stored on the line. The stored name
     * is used only when it is non-blank and differs from the product id.
     */
    private fun Purchase_item.resolveProductName(): String? {
        val cached = database.cachedProductQueries.selectById(product_id).executeAsOneOrNull()?.name
        if (!cached.isNullOrBlank()) return cached
        val candidate = product_name?.trim()
        return candidate.takeIf { !it.isNullOrBlank() && it != product_id }
    }

    /**
     * This is always called from inside a caller's transaction, so the queued row is written or
     * discarded together with the data it describes.
     */
    private fun publishEvent(session: InventorySession, eventType: String, payload: JsonElement, occurredAt: String, aggregateId: String) {
        val eventId = Uuid.random().toString()
        // The envelope wraps the already-encoded payload with a fresh event id, the tenant and the
        // event type. It is then serialized again into the text stored in the queue.
        val envelope = PurchaseEventEnvelopeDto(
            id = eventId,
            tenantId = session.tenantId,
            occurredAt = occurredAt,
            eventType = eventType,
            payload = payload,
        )
        // entity_id is the purchase id for all four event types, and this method always writes
        // is_create as 0.
        database.eventQueueQueries.insertState(
            id = eventId, event_type = eventType,
            payload = json.encodeToString(PurchaseEventEnvelopeDto.serializer(), envelope),
            created_at = occurredAt, tenant_id = session.tenantId,
            entity_id = aggregateId, is_create = 0,
        )
    }

    private data class ReceptionLine(
        val purchaseItemId: String,
        val productId: String,
        val productName: String?,
        val sku: String?,
        val unit: String,
        val baseUnit: String,
        val unitCostCents: Long,
        val costPerBaseCents: Long,
        val qty: Double,
        val base: Double,
        val newStatus: String,
    )

    private companion object
    /**
     * This Json instance encodes every event payload and envelope in this class.
     */
    private val json = Json { ignoreUnknownKeys = true }
}
