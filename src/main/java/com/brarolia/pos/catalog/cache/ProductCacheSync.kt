/*
 * Copies catalog DTOs into the local cached tables for products, categories, product–category
 * links, unit conversions and price tiers. The IfNew and Summaries methods first ask
 * hasBlockingEvents about each id and skip ids with queued events. Child rows are replaced by
 * deleting everything for the product and inserting the DTO's list. The product upsert leaves
 * extra_data out, so it is set again afterwards, and no method here opens a transaction.
 */
package com.brarolia.pos.catalog.cache

import com.brarolia.pos.sync2.SyncHelper.hasBlockingEvents
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CategoryDto
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.dto.ProductDto
import com.brarolia.pos.shared.api.dto.ProductSummaryDto
import com.brarolia.pos.shared.api.dto.UnitConversionDto

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder

class ProductCacheSync(private val db: EnaroDb) {

    private val json = Json { configureJson(this) }

    /**
     * Upserts the product into the cache unless events in the event queue block it.
     * Returns true if applied, false if skipped.
     */
    fun cacheProductIfNew(dto: ProductDto): Boolean {
        // A blocked id leaves everything untouched, including the product's categories, tiers and
        // conversions.
        if (hasBlockingEvents(db, dto.id)) return false
        upsertProduct(dto)
        return true
    }

    /**
     * Upserts the summaries not blocked by queued events, keeping the cached fields a summary
     * doesn't carry. Returns how many were applied.
     */
    fun cacheProductSummaries(items: List<ProductSummaryDto>): Int {
        var applied = 0
        for (item in items) {
            if (hasBlockingEvents(db, item.id)) continue
            val existing = db.cachedProductQueries.selectById(item.id).executeAsOneOrNull()
            // Fields a summary lacks come from the cached row; for an uncached product,
            // description, min_stock and image_url become null, 0.0 and null.
            db.cachedProductQueries.upsert(item.id, item.name, item.sku, item.barcode, existing?.description, item.baseUnit, (if ((item.sellsByWeight)) 1L else 0L), existing?.min_stock ?: 0.0, (if ((item.isActive)) 1L else 0L), existing?.image_url, item.updatedAt.toString())
            // The upsert leaves extra_data out, so the cached value is written back.
            existing?.extra_data?.let { db.cachedProductQueries.setExtraData(it, item.id) }
            applied++
        }
        // Blocked items are not counted: 5 items with 2 blocked returns 3.
        return applied
    }

    /**
     * Upserts the category into the cache unless events in the event queue block it.
     * Returns true if applied, false if skipped.
     */
    fun cacheCategoryIfNew(dto: CategoryDto): Boolean {
        if (hasBlockingEvents(db, dto.id)) return false
        db.cachedCategoryQueries.upsert(dto.id, dto.name, dto.description, dto.icon, (if ((dto.isActive)) 1L else 0L), dto.updatedAt.toString())
        return true
    }

    fun upsertProduct(dto: ProductDto) {
        // Read first so the upsert below doesn't lose the cached extra data.
        val extraDataToKeep = db.cachedProductQueries.selectById(dto.id).executeAsOneOrNull()?.extra_data
        db.cachedProductQueries.upsert(dto.id, dto.name, dto.sku, dto.barcode, dto.description, dto.baseUnit, (if ((dto.sellsByWeight)) 1L else 0L), dto.minStock, (if ((dto.isActive)) 1L else 0L), dto.imageUrl, dto.updatedAt.toString())
        // Links are rebuilt from dto.categories, so a category left out of the DTO loses its link.
        db.cachedProductCategoryQueries.deleteByProduct(dto.id)
        for (cat in dto.categories) {
            // A blocked category keeps its cached row, yet the link below is still inserted.
            if (!(hasBlockingEvents(db, cat.id))) {
                db.cachedCategoryQueries.upsert(cat.id, cat.name, cat.description, cat.icon, (if ((cat.isActive)) 1L else 0L), cat.updatedAt.toString())
            }
            db.cachedProductCategoryQueries.insertLink(dto.id, cat.id)
        }
        upsertUnitConversions(dto.id, dto.conversions)
        upsertPriceTiers(dto.id, dto.priceTiers)
        // An empty extraData map keeps whatever was cached and cannot clear it; a non-empty map
        // replaces it with its JSON encoding.
        if (dto.extraData.isEmpty()) {
            if (extraDataToKeep != null) db.cachedProductQueries.setExtraData(extraDataToKeep, dto.id)
        } else {
            val extraDataJson = json.encodeToString(dto.extraData)
            db.cachedProductQueries.setExtraData(extraDataJson, dto.id)
        }
    }

    fun upsertPriceTiers(productId: String, tiers: List<PriceTierDto>) {
        // Delete then insert makes the cache match tiers exactly; an empty list leaves no cached
        // tiers.
        db.cachedPriceTierQueries.deleteByProduct(productId)
        for (t in tiers) {
            db.cachedPriceTierQueries.upsert(t.id, productId, t.minQuantity, t.maxQuantity, t.pricePerUnit)
        }
    }

    fun markProductInactive(id: String) {
        // Does nothing for an uncached id; unlike the IfNew methods it skips the blocking check
        // and keeps the old updated_at.
        val existing = db.cachedProductQueries.selectById(id).executeAsOneOrNull() ?: return
        db.cachedProductQueries.upsert(existing.id, existing.name, existing.sku, existing.barcode, existing.description, existing.base_unit, existing.sells_by_weight, existing.min_stock, 0L, existing.image_url, existing.updated_at)
        existing.extra_data?.let { db.cachedProductQueries.setExtraData(it, id) }
    }

    private fun upsertUnitConversions(productId: String, conversions: List<UnitConversionDto>) {
        db.cachedUnitConversionQueries.deleteByProduct(productId)
        for (conv in conversions) {
            db.cachedUnitConversionQueries.upsert(conv.id, productId, conv.fromUnit, conv.toUnit, conv.factor)
        }
    }

    private fun configureJson(builder: JsonBuilder) {
        builder.ignoreUnknownKeys = true
    }
}
