package com.brarolia.pos.purchase.data

import com.brarolia.pos.inventory.InventorySession
import com.brarolia.pos.shared.api.dto.PurchaseDto

/**
 * Write operations take an InventorySession; read operations do not.
 */
interface PurchaseRepository {
    suspend fun createPurchase(
        session: InventorySession,
        supplierId: String,
        orderDate: String,
        currency: String,
        reference: String?,
        items: List<PurchaseItemInput>,
    ): PurchaseDto

    /**
     * Same inputs as createPurchase plus an optional notes value.
     */
    suspend fun createPurchaseWithNotes(
        session: InventorySession,
        supplierId: String,
        orderDate: String,
        currency: String,
        reference: String?,
        notes: String?,
        items: List<PurchaseItemInput>,
    ): PurchaseDto

    suspend fun receiveItems(
        session: InventorySession,
        purchaseId: String,
        received: Map<String, Double>,
    ): String

    fun getPurchase(purchaseId: String): PurchaseDto?

    fun findPurchases(status: String?, supplierId: String?, search: String?): List<PurchaseSummary>

    fun listPurchases(
        status: String?,
        supplierId: String?,
        search: String?,
        limit: Int,
        offset: Int,
    ): List<PurchaseSummary>

    fun deletePurchase(
        session: InventorySession,
        purchaseId: String,
    )

    fun findPurchaseItems(purchaseId: String): List<PurchaseItemSummary>

    fun updatePurchaseStatus(purchaseId: String, status: String)
}
