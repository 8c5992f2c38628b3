package com.brarolia.pos.sync2

import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.inventory.InventoryEvents

// Maps each ReportType to the set of event types that affect it.
// Fail-open: if any event type is unknown, mark relevant and refresh everything.
object EventRouter {

    private val stockPolicyEvents: Set<String> = setOf(
        "STOCK_POLICY_SET"
    )

    /**
     * One event type may appear in several categories. SALE_RETURN_REGISTERED marks both SALES and
     * RETURNS, and the two shift events mark both CASH_CLOSES and CAJA_SHIFTS. A type listed here
     * automatically becomes known in allEvents.
     */
    private val eventsByCategory: Map<ReportType, Set<String>> = mapOf(
        ReportType.SALES to setOf(
            "SALE_CREATED",
            "SALE_VOIDED",
            "SALE_RETURN_REGISTERED"
        ),
        ReportType.CATALOG to setOf(
            "PRODUCT_UPSERTED",
            "PRODUCT_DELETED",
            "CATEGORY_UPSERTED",
            "CUSTOM_BASE_UNIT_UPSERTED",
            "CUSTOM_UNIT_UPSERTED"
        ),
        ReportType.RETURNS to setOf(
            "SALE_RETURN_REGISTERED"
        ),
        ReportType.CUSTOMERS to setOf(
            "CUSTOMER_UPSERTED"
        ),
        ReportType.SUPPLIERS to setOf(
            "SUPPLIER_SAVED"
        ),
        ReportType.PURCHASES to setOf(
            "PURCHASE_CREATED",
            "PURCHASE_UPDATED",
            "PURCHASE_CANCELLED",
            "RECEPTION_REGISTERED"
        ),
        ReportType.INVENTORY_MOVEMENTS to setOf(
            "INVENTORY_MOVEMENT_CREATED",
            "STOCK_ADJUSTED",
            "RETURN_PROCESSED",
            "WASTE_REGISTERED",
            "INTERNAL_USE_CREATED"
        ),
        ReportType.CASH_CLOSES to setOf(
            "CASH_REGISTER_CLOSED",
            "CAJA_SHIFT_OPENED"
        ),
        ReportType.CAJA_SHIFTS to setOf(
            "CAJA_SHIFT_OPENED",
            "CASH_REGISTER_CLOSED"
        ),
        ReportType.INVENTORY_LOTS to setOf(
            "LOT_UPSERTED",
            "LOT_CONSUMED",
            "ACTIVE_LOT_SET"
        ),
        ReportType.PROMOTIONS to setOf(
            "PROMOTION_UPSERTED",
            "PROMOTION_USAGE_INCREMENTED"
        ),
        // Every inventory event and the stock-policy event make the STOCK report stale.
        ReportType.STOCK to (
            InventoryEvents.eventTypes.toSet() +
                stockPolicyEvents
            )
    )

    // Known event types that belong to no category.
    private val extraKnownEvents: Set<String> = emptySet()

    // Categories that have no event mapping and are never marked stale by events.
    private val manualCategories: Set<ReportType> = setOf(ReportType.DAY_SEALS, ReportType.USERS)

    // All known event types across every category
    private val allEvents: Set<String> =
        eventsByCategory.values.flatten().toSet() +
            extraKnownEvents

    @JvmStatic
    fun isRelevant(category: ReportType, types: Collection<String>): Boolean {
        // An empty batch marks nothing stale.
        if (types.isEmpty()) return false
        // Fail-open: any event type unknown to EventRouter → mark relevant and refresh all
        if (types.any { it !in allEvents }) return true
        // A category with no entry, such as DAY_SEALS or USERS, gets false here. It only gets true
        // through the fail-open check above.
        val categoryEvents = eventsByCategory[category] ?: return false
        // One matching type is enough. ["SALE_CREATED"] is relevant to SALES but not CATALOG,
        // while ["SALE_CREATED", "X"] with X unknown is relevant to every category.
        return types.any { it in categoryEvents }
    }
}
