/*
 * Pulls catalog data only when the server's sync version differs from the locally stored
 * watermark. checkAndPull fetches the version and compares it with the stored one. It then runs
 * the product, category, custom base unit and custom unit pulls in that order. Finally it stores
 * the new version unless the event count for the source is -1.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventoryEvents
import com.brarolia.pos.shared.api.dto.SyncStatusDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

class SyncWatermarkManager(
    private val database: EnaroDb,
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val syncGate: InventoryEvents
) : WatermarkSync {
    private val remoteFetcher = CatalogSync(database, httpClient, baseUrl)

    override suspend fun checkAndPull(source: String) {
        // When the fetch fails, the check ends without pulling anything.
        val remoteVersion = fetchSyncVersion() ?: return

        val localVersion = database.appMetadataQueries.selectByKey("sync.watermark")
            .executeAsOneOrNull()

        // A missing local watermark is null and never equals a fetched version, so the first check
        // always pulls.
        if (localVersion == remoteVersion) return

        // Watermark changed — catalog state on server has advanced
        remoteFetcher.syncProducts(localVersion)
        remoteFetcher.syncCategories()
        remoteFetcher.syncCustomBaseUnits()
        remoteFetcher.syncCustomUnits()

        // A count of -1 leaves the stored watermark unchanged
        if (syncGate.countEvents(source) != -1) {
            // The watermark is written last, so an exception in any pull above leaves the old
            // value, and the next check retries.
            database.appMetadataQueries.upsert("sync.watermark", remoteVersion)
        }
    }

    /**
     * runCatching turns a request or body-decoding error into null.
     */
    private suspend fun fetchSyncVersion(): String? = runCatching {
        val response = httpClient.get("$baseUrl/api/v1/tenant/sync-status")
        response.body<SyncStatusDto>().version
    }.getOrNull()
}
