package com.brarolia.pos.sync

import com.brarolia.pos.core.format.MoneyFormatter
import com.brarolia.pos.db.Cached_product
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.ProductSearchResultDto

/** Product lookup of the POS over the local catalog: by name, SKU or barcode, with base price and stock. */
class ProductSearchRepository(private val db: EnaroDb) {
    suspend fun search(query: String): List<ProductSearchResultDto> =
        db.cachedProductQueries.searchByQueryOrBarcode(query).executeAsList().map { it.toResult() }

    suspend fun findByBarcode(code: String): ProductSearchResultDto? =
        db.cachedProductQueries.searchByBarcodeExact(code).executeAsList().firstOrNull()?.toResult()

    fun sellsByWeight(productId: String): Boolean =
        db.cachedProductQueries.selectById(productId).executeAsOneOrNull()?.sells_by_weight == 1L

    private fun Cached_product.toResult(): ProductSearchResultDto {
        val stock = db.stockLevelQueries.selectByProductId(id).executeAsOneOrNull()
        // The base price is the one of the lowest tier, the price of a single unit.
        val basePrice = db.cachedPriceTierQueries.selectByProduct(id).executeAsList().minByOrNull { it.min_quantity }
        return ProductSearchResultDto(
            id, name, sku, barcode, base_unit, basePrice?.let { MoneyFormatter.toCents(it.price_per_unit) },
            stock?.quantity, stock?.minimum_stock ?: min_stock,
        )
    }
}
