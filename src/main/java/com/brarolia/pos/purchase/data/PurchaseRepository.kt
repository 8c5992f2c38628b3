package com.brarolia.pos.purchase.data

import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.shared.api.dto.PurchaseDto

/**
 * Write operations take an InventorySession; read operations do not.
 */
interface PurchaseRepository {
    suspend fun receiveItems(
        session: InventorySession,
        purchaseId: String,
        receivedQuantities: Map<String, Double>,
    ): String

    /** The last cost paid for the product in this purchase unit, in cents. */
    fun lastUnitCost(productId: String, unit: String): Long?

    /** The product's sale price for one unit, in cents, from its cached price tiers. */
    fun salePriceCents(productId: String): Long?

    suspend fun createPurchase(
        session: InventorySession,
        supplierId: String,
        supplierName: String,
        invoiceFolio: String,
        purchaseDate: String,
        items: List<PurchaseItemInput>,
    ): PurchaseDto

    /**
     * Same inputs as createPurchase plus the id of the DRAFT purchase whose header and lines are
     * replaced.
     */
    suspend fun updatePurchase(
        session: InventorySession,
        purchaseId: String,
        supplierId: String,
        supplierName: String,
        invoiceFolio: String,
        purchaseDate: String,
        items: List<PurchaseItemInput>,
    ): PurchaseDto

    fun deletePurchase(session: InventorySession, purchaseId: String)

    fun listPurchases(search: String?, supplierId: String?, status: String?, limit: Int, offset: Int): List<PurchaseDto>

    /** How many purchases the same filters as listPurchases match. */
    fun findPurchases(search: String?, supplierId: String?, status: String?): Long

    fun getPurchase(purchaseId: String): PurchaseDto?
}
