/*
 * Declares the catalog operations for products, categories, price tiers, import and export, each
 * returning its outcome wrapped in a Result. Lists come back as PagedResponse pages, and file
 * transfers use plain byte arrays in both directions. Import takes two calls: importCatalog takes
 * the file bytes plus an entity type and returns an ImportValidationResponse, and confirmImport
 * takes an import id and returns an ImportConfirmResponse.
 */
package com.brarolia.pos.catalog.cache

import com.brarolia.pos.shared.api.dto.CategoryDto
import com.brarolia.pos.shared.api.dto.CreateCategoryRequest
import com.brarolia.pos.shared.api.dto.CreateProductRequest
import com.brarolia.pos.shared.api.dto.ImportConfirmResponse
import com.brarolia.pos.shared.api.dto.ImportValidationResponse
import com.brarolia.pos.shared.api.dto.PagedResponse
import com.brarolia.pos.shared.api.dto.PriceTierDto
import com.brarolia.pos.shared.api.dto.PriceTierInput
import com.brarolia.pos.shared.api.dto.ProductDto
import com.brarolia.pos.shared.api.dto.ProductSummaryDto
import com.brarolia.pos.shared.api.dto.UpdateCategoryRequest
import com.brarolia.pos.shared.api.dto.UpdateProductRequest

/**
 * Catalog operations (products, categories, price tiers, CSV import and export).
 */
interface CatalogApi {
    /**
     * search, categoryId and active are optional filters, and the page holds ProductSummaryDto
     * items, the shape that ProductCacheSync.cacheProductSummaries stores.
     */
    fun listProducts(page: Int, size: Int, search: String?, categoryId: String?, active: Boolean?): Result<PagedResponse<ProductSummaryDto>>
    fun getCatalogCount(): Result<Long>
    fun getProduct(id: String): Result<ProductDto>
    fun createProduct(request: CreateProductRequest): Result<ProductDto>
    fun updateProduct(id: String, request: UpdateProductRequest): Result<ProductDto>
    /**
     * Separate from a deactivation through updateProduct; the cache side is
     * ProductCacheSync.markProductInactive, which keeps the row.
     */
    fun deleteProduct(id: String): Result<Unit>
    fun listCategories(page: Int, size: Int, search: String?): Result<PagedResponse<CategoryDto>>
    fun createCategory(request: CreateCategoryRequest): Result<CategoryDto>
    fun updateCategory(id: String, request: UpdateCategoryRequest): Result<CategoryDto>
    fun deleteCategory(id: String): Result<Unit>
    fun getProductPriceTiers(productId: String): Result<List<PriceTierDto>>
    /**
     * The returned list is the product's tier list; ProductCacheSync.upsertPriceTiers stores such
     * a list by deleting the cached tiers and inserting these.
     */
    fun replaceTiers(productId: String, inputs: List<PriceTierInput>): Result<List<PriceTierDto>>
    fun getContentionTemplate(): Result<ByteArray>
    fun importCatalog(fileBytes: ByteArray, entityType: String): Result<ImportValidationResponse>
    fun confirmImport(importId: String): Result<ImportConfirmResponse>
    /**
     * categoryId is optional, and the CSV arrives as raw bytes.
     */
    fun exportProductsCsv(categoryId: String?): Result<ByteArray>
}
