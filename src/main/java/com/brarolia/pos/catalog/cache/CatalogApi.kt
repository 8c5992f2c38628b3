package com.brarolia.pos.catalog.cache

import com.brarolia.pos.shared.api.dto.CatalogResponse
import com.brarolia.pos.shared.api.dto.CategoryDto
import com.brarolia.pos.shared.api.dto.CreateCategoryRequest
import com.brarolia.pos.shared.api.dto.CreateProductRequest
import com.brarolia.pos.shared.api.dto.PagedCategoryResponse
import com.brarolia.pos.shared.api.dto.PagedProductSummaryResponse
import com.brarolia.pos.shared.api.dto.PriceTierInput
import com.brarolia.pos.shared.api.dto.ProductDto
import com.brarolia.pos.shared.api.dto.UpdateCategoryRequest
import com.brarolia.pos.shared.api.dto.UpdateProductRequest

/**
 * Remote catalog operations (products, categories, base units, price tiers and images).
 */
interface CatalogApi {
    suspend fun listProducts(page: Int, size: Int, search: String?, category: String?, active: Boolean?): PagedProductSummaryResponse
    /**
     * Nullable result; callers must handle a null catalog.
     */
    suspend fun getCatalog(): CatalogResponse?
    suspend fun getProduct(id: String): ProductDto?
    suspend fun listCategories(page: Int, size: Int, search: String?): PagedCategoryResponse
    /**
     * Nullable like getProduct; callers must handle a null category.
     */
    suspend fun getCategory(id: String): CategoryDto?
    suspend fun listBaseUnits(): List<String>
    suspend fun createProduct(request: CreateProductRequest): ProductDto
    suspend fun updateProduct(id: String, request: UpdateProductRequest): ProductDto
    suspend fun deleteProduct(id: String)
    suspend fun activateProduct(id: String)
    /**
     * Separate from deleteProduct; the cache side of a deactivation is
     * ProductCacheSync.markProductInactive, which keeps the row.
     */
    suspend fun deactivateProduct(id: String)
    /**
     * Sends the whole tier list for the product, matching upsertPriceTiers, which replaces all
     * cached tiers.
     */
    suspend fun replacePriceTiers(id: String, tiers: List<PriceTierInput>)
    suspend fun createCategory(request: CreateCategoryRequest): CategoryDto
    suspend fun updateCategory(id: String, request: UpdateCategoryRequest): CategoryDto
    suspend fun deleteCategory(id: String)
    suspend fun uploadProductImage(bytes: ByteArray, fileName: String): String
}
