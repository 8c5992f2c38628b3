package com.brarolia.pos.inventory

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.PagedResponse
import com.brarolia.pos.shared.api.dto.StockLevelDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.datetime.Clock

/**
 * Pulls server `StockLevel` rows for a branch into the local `stock_levels` cache, page by page,
 * starting from the stored stock level watermark.
 */
class StockLevelSyncer(
    private val database: EnaroDb,
    private val httpClient: HttpClient,
    private val baseUrl: String,
) : InventoryEvents {
    /**
     * Downloads the branch's stock levels updated since the last successful sync and upserts
     * them into the local cache.
     *
     * @param branchId Selected branch.
     * @return Number of rows written, or -1 when blocking events are still queued.
     */
    override suspend fun countEvents(branchId: String): Int {
        // Don't sync while blocking events of these types are still queued.
        val blockedOwnCount = database.eventQueueQueries
            .countBlockingOfTypes(InventoryEvents.EventTypes.eventTypes)
            .executeAsOne()
        // -1 keeps "skipped" apart from a sync that wrote 0 rows.
        if (blockedOwnCount > 0L) {
            return -1
        }

        val watermark = database.appMetadataQueries
            .selectByKey(WATERMARK_KEY)
            .executeAsOneOrNull()
        // Starting from the stored value keeps the watermark from moving backwards; updatedAt
        // values are compared as strings.
        var maxSeen = watermark

        var page = 0
        var totalWritten = 0
        while (true) {
            val response: PagedResponse<StockLevelDto> = httpClient.get("$baseUrl/api/v1/inventory/stock-levels/sync") {
                parameter("branchId", branchId)
                // Every page uses the starting watermark, not maxSeen, so page offsets stay on the
                // same result set throughout the loop.
                if (watermark != null) {
                    parameter("updatedSince", watermark)
                }
                parameter("page", page)
                parameter("size", PAGE_SIZE)
            }.body()
            if (response.content.isEmpty()) {
                break
            }
            val now = Clock.System.now().toString()
            // Each page's rows are written all or nothing.
            database.transaction {
                response.content.forEach { row ->
                    database.stockLevelQueries.upsertFromServer(
                        product_id = row.productId,
                        quantity = row.currentStock,
                        unit = row.baseUnit,
                        minimum_stock = row.minimumStock,
                        last_movement_at = row.lastMovementAt,
                        last_movement_type = row.lastMovementType,
                        // Falls back to the device clock when the row has no last movement.
                        updated_at = row.lastMovementAt ?: now,
                    )
                }
            }
            totalWritten += response.content.size
            for (row in response.content) {
                // Rows without updatedAt are still written but never advance the watermark.
                val updatedAt = row.updatedAt ?: continue
                if (maxSeen == null || updatedAt > maxSeen) {
                    maxSeen = updatedAt
                }
            }
            // Pages are zero-based: totalPages 3 fetches pages 0, 1 and 2.
            page++
            if (page >= response.totalPages) {
                break
            }
        }

        // The watermark is stored only after every page has loaded, so a failure partway through
        // leaves it unchanged and the next sync fetches again from the old point.
        if (maxSeen != null && maxSeen != watermark) {
            database.appMetadataQueries.upsert(WATERMARK_KEY, maxSeen)
        }
        return totalWritten
    }

    private companion object {
        const val WATERMARK_KEY = "sync.watermark.stock_levels"
        private const val PAGE_SIZE = 200
    }
}
