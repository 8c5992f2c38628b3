package com.brarolia.pos.inventory

import com.brarolia.pos.shared.api.dto.InventoryMovementDto
import com.brarolia.pos.shared.api.dto.SaleItemDto

/**
 * Contrato de las operaciones del módulo de inventario. Las mutaciones
 * reciben la sesión de inventario como primer parámetro.
 */
internal interface InventoryApi {
    /**
     * Most reads return Any?, so callers get no typed result from this contract and must check the
     * type themselves. Only findProductLite and loadSaleForReturn are typed, and each of those can
     * return null.
     */
    suspend fun loadCatalogSnapshot(): Any?
    suspend fun listLowStockAlerts(): Any?
    suspend fun searchProducts(query: String, token: String): Any?
    suspend fun findProductLite(code: String): ProductLite?
    suspend fun loadProduct(productId: String): Any?
    suspend fun loadReception(receptionId: String): Any?
    suspend fun loadPurchase(purchaseId: String): Any?
    suspend fun loadSale(saleId: String): Any?
    suspend fun loadStockCount(countId: String): Any?
    suspend fun loadSaleForReturn(folio: String): SaleForReturnDto?
    suspend fun loadReturn(returnId: String): Any?
    suspend fun loadMovement(movementId: String): Any?
    suspend fun loadSaleLine(saleItemId: String): Any?
    suspend fun loadRecord(id: String): Any?
    suspend fun listProducts(status: String?, search: String, page: Int, pageSize: Int): Any?
    suspend fun setReorderThreshold(session: InventorySession, productId: String, token: String, threshold: Double?)
    /**
     * updateSku and archiveProduct take no InventorySession or token, so the caller's tenant,
     * branch and user are not part of these calls.
     */
    suspend fun updateSku(productId: String, sku: String)
    suspend fun archiveProduct(productId: String)
    /**
     * This returns Any?, while deleteDraft returns nothing and also requires a token.
     */
    suspend fun deleteMovement(movementId: String): Any?
    suspend fun deleteDraft(draftId: String, token: String)

    // ── Mutaciones ──────────────────────────────────────────────────────
    // Quantity/quantityBase van como campos separados (dos magnitudes:
    // capturada vs base).
    suspend fun recordStockAdjustment(
        session: InventorySession,
        message: String,
        idempotencyKey: String,
        productId: String,
        increase: Boolean,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        reason: String,
    ): InventoryMovementDto?

    suspend fun registerInternalUse(
        session: InventorySession,
        message: String,
        idempotencyKey: String,
        productId: String,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        destination: String,
        note: String,
    ): InventoryMovementDto?

    suspend fun recordStockEntry(
        session: InventorySession,
        reference: String,
        idempotencyKey: String,
        productId: String,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        costOfGoodsCents: Long?,
        lotCode: String?,
        note: String?,
    ): InventoryMovementDto?

    suspend fun processReturn(
        session: InventorySession,
        message: String,
        idempotencyKey: String,
        items: List<ReturnItemData>,
        saleId: String?,
        reason: String,
        note: String?,
        channel: String,
    ): Any?

    suspend fun createSale(
        session: InventorySession,
        message: String,
        idempotencyKey: String,
        items: List<SaleItemDto>,
    ): Any?

    suspend fun voidSale(
        session: InventorySession,
        reason: String,
        idempotencyKey: String,
        items: List<SaleMovementRecord>,
    )

    /**
     * Like the other mutations, this takes the session first plus a separate idempotencyKey.
     * quantity is the captured amount in unit, and quantityBase is the same amount in baseUnit, so
     * both must describe one magnitude.
     */
    suspend fun registerWaste(
        session: InventorySession,
        message: String,
        idempotencyKey: String,
        productId: String,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        category: String,
        note: String,
        reference: String,
    ): InventoryMovementDto?

    suspend fun registerTransfer(
        session: InventorySession,
        message: String,
        idempotencyKey: String,
        productId: String,
        quantity: Double,
        unit: String,
        quantityBase: Double,
        baseUnit: String,
        costOfGoodsCents: Long?,
        fromBranch: String,
        toBranch: String,
        lotCode: String?,
        note: String,
    ): InventoryMovementDto?
}
