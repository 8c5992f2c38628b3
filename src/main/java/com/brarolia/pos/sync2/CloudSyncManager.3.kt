package com.brarolia.pos.sync2

import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.CachedUserDto
import com.brarolia.pos.shared.api.dto.PagedResponse
import com.brarolia.pos.shared.api.dto.StockPolicyDto
import com.brarolia.pos.shared.api.dto.SyncStatusDto
import com.brarolia.pos.sync.ConnectivityObserver
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import java.util.Locale
import kotlinx.datetime.Instant

class CloudSyncManager(
  private val database: EnaroDb,
  private val httpClient: HttpClient,
  private val baseUrl: String,
  private val config: LicenseProvider,
  private val connectivityObserver: ConnectivityObserver,
  private val backoffDelay: suspend () -> Unit,
  private val clock: () -> Instant,

  private val catalogSyncer: CatalogSync,
  private val inventorySync: SaleUpserter,
  private val cache: PromotionUpserter,
  private val syncEvents: SyncProgressBus,
  private val syncStateStore: SyncStateStore,
) : SyncWorker {

  /**
   * Locale.ROOT keeps the key the same under any device locale. For example, an entity named
   * ORDERS gives "sync.last_pulled.orders".
   */
  companion object {
    /** Metadata key that stores when the given entity was last pulled. */
    fun lastPulledKey(entity: SyncEntity): String =
      "sync.last_pulled." + entity.name.lowercase(Locale.ROOT)
  }

  // ──────────────────────────────────────────────────────────────────────────
  // Pull: Cloud → Local
  // ──────────────────────────────────────────────────────────────────────────

  private suspend fun syncUsers() {
    var pageNum = 0
    do {
      val page: PagedResponse<CachedUserDto> =
        httpClient.get("$baseUrl/api/v1/users/sync") {
          parameter("page", pageNum)
          parameter("size", 200)
        }.body()

      // An empty page ends the pull.
      if (page.content.isEmpty()) break

      // Each page commits in its own transaction, so pages stored before a later request fails
      // stay stored.
      database.transaction {
        page.content.forEach { dto ->
          cache upsert CachedUserEntity(
            id = dto.id,
            email = dto.email,
            displayName = dto.displayName,
            role = dto.role,
            passwordHash = dto.passwordHash ?: "",
            isActive = dto.isActive,
            locale = dto.locale,
            assignedStoreId = dto.assignedStoreId,
            lastSyncedAt = clock(),
          )
        }
      }

      // Pages are zero-based. The loop stops once pageNum reaches the totalPages reported by the
      // latest page.
      pageNum++
    } while (pageNum < page.totalPages)
  }

  private suspend fun syncStockPolicy() {
    val dto: StockPolicyDto =
      httpClient.get("$baseUrl/api/v1/inventory/stock-policy").body()
    val keyPrefix = "stock_policy:"
    database.transaction { applyStockPolicy(dto, keyPrefix) }
  }

  private suspend fun syncCatalog() {
    val syncStatus: SyncStatusDto =
      httpClient.get("$baseUrl/api/v1/tenant/sync-status").body()

    val cloudVersion = syncStatus.version
    val query = database.appMetadataQueries.selectByKey("sync.watermark")
    val localVersion = query.executeAsOneOrNull()

    // A missing local watermark reads as null and differs from any non-null cloud version, so the
    // catalog is pulled.
    if (localVersion == cloudVersion) {
      return
    }

    catalogSyncer.syncProducts(localVersion)
    catalogSyncer.syncCategories()
    catalogSyncer.syncCustomBaseUnits()
    catalogSyncer.syncCustomUnits()

    // Written only after all four catalog syncs return. If any of them throws, the old watermark
    // stays and the next run pulls again from it.
    database.appMetadataQueries.upsert("sync.watermark", cloudVersion)
  }
}
