/*
 * Reads a product's price tiers from the catalog API and rewrites them with per-tier price
 * overrides keyed by tier id. The product's current cost comes from the inventory lot ledger
 * instead. Overrides are applied to freshly fetched tiers, so each call sends a full replacement
 * list.
 */
package com.brarolia.pos.category

import com.brarolia.pos.catalog.cache.CatalogApi as ProductApi
import com.brarolia.pos.inventory.InventoryLotLedger as LocalStockStore
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.dto.PriceTierInput

class PriceTierRepositoryImpl(
    private val productApi: ProductApi,
    private val localStore: LocalStockStore
) : PriceTierRepository {
    /**
     * A failed fetch becomes an empty list, so callers see no difference between an error and a
     * product without tiers.
     */
    override suspend fun fetchPriceTiers(productId: String) = productApi.getProductPriceTiers(productId).getOrNull() ?: emptyList()

    override suspend fun applyPriceOverrides(productId: String, overrides: Map<String, Double>): Result<List<PriceTierDto>> {
        // An empty override map returns an empty success list without calling the API, not the
        // unchanged tiers.
        if (overrides.isEmpty()) return Result.success(emptyList())
        // apply overrides on current tiers; tiers without an override keep their price
        val currentTiers = productApi.getProductPriceTiers(productId).getOrElse { return Result.failure(it) }
        // A product with no tiers fails here instead of sending an empty replacement list.
        if (currentTiers.isEmpty()) return Result.failure(IllegalStateException("El producto no tiene precios definidos"))
        // Each tier keeps its min and max quantity, and override keys that match no tier id are
        // ignored; for example, overrides of t1 to 9.5 turn tier t1, priced 10.0, into 9.5.
        val newTiers = currentTiers.map { t ->
            PriceTierInput(t.minQuantity, t.maxQuantity, overrides[t.id] ?: t.pricePerUnit)
        }
        return productApi.replaceTiers(productId, newTiers)
    }

    override fun loadLocalPriceTiers(productId: String) = localStore.currentCost(productId).cents
}
