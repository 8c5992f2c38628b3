/*
 * Declares the inventory module's contract: stock and product reads, sale lookups for returns,
 * stock policy settings, and mutations that record movements. The stock-movement mutations take an
 * InventorySession first and return an InventoryMovementDto. Some methods are suspend functions
 * while others are plain calls, so callers must know which ones need a coroutine.
 */
package com.brarolia.pos.inventory

import com.brarolia.pos.shared.api.dto.InventoryMovementDto
import com.brarolia.pos.shared.api.dto.SaleItemDto
import com.brarolia.pos.shared.api.dto.SaleReturnDto
import com.brarolia.pos.shared.api.dto.StockLevelDto

/**
 * Contrato de las operaciones del módulo de inventario. Las mutaciones
 * reciben la sesión de inventario como primer parámetro.
 */
interface InventoryApi {
    /**
     * Only this read is scoped by branch; the other reads take no branch or session.
     */
    suspend fun listLowStockAlerts(branchId: String): List<StockLevelDto>
    /**
     * Returned as a Double, so fractional stock such as weighed goods fits.
     */
    suspend fun loadStockLevel(productId: String): Double
    suspend fun searchProducts(query: String): List<ProductLite>
    /**
     * Non-suspending nullable lookup by id, callable outside a coroutine.
     */
    fun findProductLite(id: String): ProductLite?
    suspend fun loadProduct(productId: String, unit: String): List<UnitOption>
    /**
     * Returns InventoryMovementDto rows for one product; query may be null, and limit with offset
     * pages the result.
     */
    suspend fun listProducts(productId: String, query: String?, limit: Int, offset: Int): List<InventoryMovementDto>
    suspend fun countMovements(productId: String): Long
    suspend fun hasPurchases(productId: String): Boolean
    /**
     * Non-suspending and nullable, unlike searchSaleFolios.
     */
    fun loadSaleForReturn(folio: String): SaleForReturnDto?
    suspend fun searchSaleFolios(prefix: String): List<String>
    suspend fun isStockEmpty(): Boolean
    suspend fun hasReturns(saleId: String): Boolean
    suspend fun loadMovement(saleId: String): Long?
    suspend fun loadSaleLine(saleId: String): Long?
    suspend fun setReorderThreshold(session: InventorySession, productId: String, baseUnit: String, threshold: Double?)
    /**
     * The store-wide policy is a non-null String, while the per-product policy is nullable when
     * loaded and saved, so a product may have none.
     */
    suspend fun loadStockPolicy(): String
    suspend fun saveStockPolicy(policy: String)
    suspend fun loadProductStockPolicy(productId: String): String?
    suspend fun saveProductStockPolicy(productId: String, policy: String?)

    // ── Mutaciones ──────────────────────────────────────────────────────
    // Quantity/quantityBase van como campos separados (dos magnitudes:
    // capturada vs base).
    fun recordStockAdjustment(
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
    ): InventoryMovementDto

    /**
     * Unlike recordStockAdjustment, reference and notes are optional here.
     */
    fun registerInternalUse(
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
    ): InventoryMovementDto

    /**
     * unitCostCents is an optional cost in integer cents.
     */
    fun recordStockEntry(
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
    ): InventoryMovementDto

    /**
     * Each ReturnItemData picks its own destination, defaulting to RESTOCK, so lines of one return
     * can end up in different places.
     */
    suspend fun processReturn(
        session: InventorySession,
        saleId: String,
        saleFolio: String,
        items: List<ReturnItemData>,
        refundMethod: String,
        reason: String,
        refundReference: String,
        note: String?,
    ): SaleReturnDto

    /**
     * Returns SaleMovementRecord values tying sale item ids to movement ids, folios and optional
     * cost of goods.
     */
    suspend fun createSale(
        session: InventorySession,
        saleId: String,
        folio: String,
        items: List<SaleItemDto>,
    ): List<SaleMovementRecord>

    /**
     * Same inputs as createSale, but nothing comes back.
     */
    suspend fun restoreStock(
        session: InventorySession,
        saleId: String,
        folio: String,
        items: List<SaleItemDto>,
    )

    /**
     * Takes no session, only the sale id and a timestamp string.
     */
    suspend fun recordVoid(saleId: String, voidedAt: String)

    /**
     * quantity is the captured amount in unit, and quantityBase is the same amount in baseUnit, so
     * both must describe one magnitude.
     */
    fun registerWaste(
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
    ): InventoryMovementDto

    /**
     * An entry whose movement id and folio the caller drew beforehand (a purchase reception line):
     * both are reused as given and no event is queued, since the caller's own event carries it.
     */
    fun registerTransfer(
        session: InventorySession,
        productId: String,
        productName: String,
        sku: String?,
        quantity: Double,
        unit: String,
        baseQuantity: Double,
        baseUnit: String,
        costPerBaseCents: Long?,
        sourceMovementFolio: String?,
        reason: String?,
        transferId: String?,
        invoiceFolio: String?,
    ): InventoryMovementDto
}
