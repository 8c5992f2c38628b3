/*
 * Pulls catalog data from a paged HTTP API into the local database, one page per transaction. Each
 * public sync method requests pages from 0 upward with a fixed page size and includeInactive set.
 * It stops on an empty page or once the page counter reaches the server's totalPages, and hands
 * each page to a private upsert. Products and categories go through the shared ProductCacheSync
 * writer, while custom base units and custom units are written directly through the database query
 * objects.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.catalog.cache.ProductCacheSync
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CategoryDto
import com.brarolia.pos.shared.api.dto.CustomBaseUnitDto
import com.brarolia.pos.shared.api.dto.CustomUnitDto
import com.brarolia.pos.shared.api.dto.PagedResponse
import com.brarolia.pos.shared.api.dto.ProductDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.datetime.Clock

class CatalogSync(
    private val database: EnaroDb,
    private val httpClient: HttpClient,
    private val baseUrl: String
) {

    // Writer único para la caché de catálogo.
    private val writer = ProductCacheSync(database)

    /**
     * A null updatedSince leaves the parameter out of the request, so the query carries no date
     * filter.
     */
    suspend fun syncProducts(updatedSince: String?) {
        var page = 0
        while (true) {
            val response: PagedResponse<ProductDto> = httpClient.get("$baseUrl/api/v1/products/sync") {
                if (updatedSince != null) {
                    parameter("updatedSince", updatedSince)
                }
                parameter("includeInactive", true)
                parameter("page", page)
                parameter("size", SYNC_PAGE_SIZE)
            }.body()
            if (response.content.isEmpty()) break
            // Each page commits on its own, so if a later page fails, the pages already written
            // stay in the database.
            database.transaction {
                upsertProducts(response)
            }
            // Pre-increment compares the next page index with totalPages. With totalPages 3, pages
            // 0, 1 and 2 are fetched, then ++page gives 3 and the loop ends. A totalPages of 0
            // with a non-empty page also ends the loop after page 0.
            if (++page >= response.totalPages) break
        }
    }

    suspend fun syncCategories() {
        var page = 0
        while (true) {
            val response: PagedResponse<CategoryDto> = httpClient.get("$baseUrl/api/v1/categories") {
                parameter("includeInactive", true)
                parameter("page", page)
                parameter("size", SYNC_PAGE_SIZE)
            }.body()
            if (response.content.isEmpty()) break
            database.transaction {
                upsertCategories(response)
            }
            if (++page >= response.totalPages) break
        }
    }

    suspend fun syncCustomBaseUnits() {
        var page = 0
        while (true) {
            val response: PagedResponse<CustomBaseUnitDto> = httpClient.get("$baseUrl/api/v1/custom-base-units") {
                parameter("includeInactive", true)
                parameter("page", page)
                parameter("size", SYNC_PAGE_SIZE)
            }.body()
            if (response.content.isEmpty()) break
            // One timestamp is taken per page, so every unit in that page gets the same
            // updated_at, which is local sync time and not a server value.
            val syncedAt = Clock.System.now().toString()
            database.transaction {
                upsertCustomBaseUnits(response, syncedAt)
            }
            if (++page >= response.totalPages) break
        }
    }

    suspend fun syncCustomUnits() {
        var page = 0
        while (true) {
            val response: PagedResponse<CustomUnitDto> = httpClient.get("$baseUrl/api/v1/custom-units") {
                parameter("includeInactive", true)
                parameter("page", page)
                parameter("size", SYNC_PAGE_SIZE)
            }.body()
            if (response.content.isEmpty()) break
            database.transaction {
                upsertCustomUnits(response)
            }
            if (++page >= response.totalPages) break
        }
    }

    // ── Upserts delegados al writer canónico ───────────────────────────────────────

    private fun upsertProducts(response: PagedResponse<ProductDto>) {
        // Each product is handed to the writer, which decides whether an existing row is touched.
        response.content.forEach { writer.cacheProductIfNew(it) }
    }

    private fun upsertCategories(response: PagedResponse<CategoryDto>) {
        response.content.forEach { writer.cacheCategoryIfNew(it) }
    }

    // ── Upserts locales de unidades personalizadas (no viven en la caché de catálogo)

    private fun upsertCustomBaseUnits(response: PagedResponse<CustomBaseUnitDto>, syncedAt: String) {
        response.content.forEach { dto ->
            database.customBaseUnitQueries.upsert(
                id = dto.id,
                name = dto.name,
                is_active = if (dto.active) 1L else 0L,
                updated_at = syncedAt
            )
        }
    }

    private fun upsertCustomUnits(response: PagedResponse<CustomUnitDto>) {
        response.content.forEach { dto ->
            if (SyncHelper.hasBlockingEvents(database, dto.id)) return@forEach
            database.customUnitQueries.upsert(
                id = dto.id,
                name = dto.name,
                base_unit = dto.baseUnit,
                factor = dto.factor,
                is_active = if (dto.active) 1L else 0L
            )
        }
    }

    companion object {
        /**
         * Number of items requested per page by all four sync loops.
         */
        private const val SYNC_PAGE_SIZE = 200
    }
}
