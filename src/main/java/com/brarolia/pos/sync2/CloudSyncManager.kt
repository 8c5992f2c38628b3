/*
 * Pulls server data into the local database one module at a time, gated by the CLOUD_SYNC feature
 * and, for single-module calls, by connectivity and a per-module debounce. Both process and
 * syncAll funnel into syncType, which refuses to run while dead queue events touch the module.
 * Otherwise it dispatches to a module-specific pull, then stamps the module's last-pulled time in
 * app metadata and announces the module on changes. Most modules go through pullAll, which pages
 * an updatedSince query, writes each page in a transaction through an injected per-entity writer,
 * and advances a string watermark only after every page succeeds. Catalog uses a version
 * comparison, users are always pulled in full, and stock policy is reconciled key by key in app
 * metadata.
 */
package com.brarolia.pos.sync2

import app.cash.sqldelight.TransactionWithoutReturn
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventoryEvents
import com.brarolia.pos.shared.api.dto.CachedUserDto
import com.brarolia.pos.shared.api.dto.CajaShiftDto
import com.brarolia.pos.shared.api.dto.CashRegisterCloseDto
import com.brarolia.pos.shared.api.dto.CustomerDto
import com.brarolia.pos.shared.api.dto.DaySealDto
import com.brarolia.pos.shared.api.dto.InventoryLotDto
import com.brarolia.pos.shared.api.dto.InventoryMovementDto
import com.brarolia.pos.shared.api.dto.LotConsumptionDto
import com.brarolia.pos.shared.api.dto.PagedResponse
import com.brarolia.pos.shared.api.dto.ProductActiveLotDto
import com.brarolia.pos.shared.api.dto.PromotionDto
import com.brarolia.pos.shared.api.dto.PurchaseDto
import com.brarolia.pos.shared.api.dto.SaleDto
import com.brarolia.pos.shared.api.dto.SaleReturnDto
import com.brarolia.pos.shared.api.dto.StockPolicyDto
import com.brarolia.pos.shared.api.dto.SupplierDto
import com.brarolia.pos.shared.api.dto.SyncStatusDto
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.sync.ConnectivityObserver
import com.brarolia.pos.sync2.SyncHelper.getTenantId
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

/**
 * Each injected writer or cache receives the DTOs of one entity from the apply helpers below. The
 * clock supplies both the debounce age and the last-pulled stamp, so replacing it moves both
 * together.
 */
class CloudSyncManager(
    private val database: EnaroDb,
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val config: LicenseProvider,
    private val apiClient: ConnectivityObserver,
    private val retryDelay: suspend () -> Unit,
    private val repository: InventoryEvents,
    private val productSyncer: CatalogSync,
    private val dbState: SaleUpserter,
    private val catalogSyncer: SaleReturnWriter,
    private val cachedUserCache: CachedUserCache,
    private val customerSync: CustomerCache,
    private val supplierSync: SupplierWriter,
    private val inventorySync: InventoryMovementSync,
    private val cashCloseSync: CashRegisterCloseCache,
    private val purchaseSync: PurchaseUpserter,
    private val lotSync: InventoryLotSync,
    private val daySealSync: DaySealWriter,
    private val cajaShiftSync: CajaShiftCache,
    private val cache: PromotionSync,
    private val activeLotSync: ProductActiveLotCache,
    private val clock: () -> Instant = { Clock.System.now() },
) : SyncWorker {

    // With 8 extra slots and DROP_OLDEST, tryEmit never suspends: a slow collector loses the
    // oldest module notices rather than holding up sync. With replay 0, a collector that
    // subscribes late sees nothing emitted before it arrived.
    private val _events =
        MutableSharedFlow<ReportType>(
            replay = 0,
            extraBufferCapacity = 8,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    // Read-only view for collectors; each value is a module whose syncType completed, including a
    // catalog call that found the version unchanged.
    override val changes: SharedFlow<ReportType> = _events.asSharedFlow()

    /**
     * Dirige el sync de [type]. Sin `force` hay DEBOUNCE por módulo: si ese módulo se sincronizó
     * hace menos de 2 min, sale sin consultar. Con `force` el sync es inmediato. Todo gateado por
     * CLOUD_SYNC y por la conectividad, y best-effort: un fallo se loguea y no tumba el flujo local.
     * Un fallo de `retryDelay` se ignora y el sync sigue.
     */
    override suspend fun process(type: ReportType, force: Boolean) {
        // Both gates return silently, so even a forced call is skipped when the feature is off or
        // the observer reports offline.
        if (!config.hasFeature(Feature.CLOUD_SYNC)) return
        if (!apiClient.online.value) return
        // force: sin debounce, sync al instante.
        if (!force) {
            // A module whose stamp is missing or unparseable gets no debounce and is pulled right
            // away.
            val lastSynced = readLastPulled(type)
            if (lastSynced != null) {
                val ageMs = clock().toEpochMilliseconds() - lastSynced.toEpochMilliseconds()
                // Example: a stamp 90_000 ms old gives ageMs 90_000, inside 0 until 120_000, so
                // the call returns; at 120_000 ms or more it proceeds. A negative age, from a
                // stamp ahead of the clock, also falls outside the range and proceeds.
                if (ageMs in 0 until DEBOUNCE_MS) return // fresco: no gastar lectura
            }
        }
        // retryDelay runs even when the pull will turn out frozen by dead events, and a failure
        // here does not stop the pull.
        runCatching { retryDelay() }
        // Any exception from the pull ends here, so a failed module keeps its old last-pulled
        // stamp and is not debounced on the next call.
        runCatching { syncType(type) }.onFailure { error ->
            DelegatingLogger.logMessage("Sync de m\u00f3dulo $type fall\u00f3 (offline/best-effort): ${error.message}")
        }
    }

    /** Lee el último high-water-mark por módulo; null si nunca se sincronizó o no se puede leer. */
    private fun readLastPulled(type: ReportType): Instant? {
        // Reads the same key that syncType stamps with clock().toString(), a form Instant.parse
        // reads back.
        val raw =
            database.appMetadataQueries
                .selectByKey(lastPulledKey(type))
                .executeAsOneOrNull()
        return raw?.let { value ->
            runCatching { Instant.parse(value) }.getOrNull()
        }
    }

    /**
     * Hidratación best-effort de todos los módulos de [SYNC_MODULES], en orden. Cada módulo se
     * intenta por separado: si uno falla, el fallo se loguea y el resto NO se aborta. Gateado por
     * CLOUD_SYNC; antes se espera `retryDelay`, cuyo fallo se ignora.
     */
    override suspend fun syncAll() {
        // Unlike process, there is no connectivity check and no debounce, so each module is pulled
        // whatever its last-pulled age. CATALOG and STOCK are not in SYNC_MODULES, so this never
        // refreshes them.
        if (!config.hasFeature(Feature.CLOUD_SYNC)) return
        runCatching { retryDelay() }
        for (type in SYNC_MODULES) {
            // A failing module is logged and the loop moves on, so later modules in SYNC_MODULES
            // still run.
            runCatching { syncType(type) }.onFailure { error ->
                DelegatingLogger.logMessage("Hidrataci\u00f3n de $type fall\u00f3 (offline/best-effort): ${error.message}")
            }
        }
    }

    private suspend fun syncType(type: ReportType) {
        // Si hay eventos muertos relevantes para esta bajada, se congela:
        // no se avanza el watermark hasta que se resuelvan.
        val deadTypes = database.eventQueueQueries.selectDeadEventTypes().executeAsList()
        // Besides the watermarks, this return also skips the last-pulled stamp and the changes
        // emission, so process retries the module on every call until the dead events are gone.
        if (EventRouter.isRelevant(type, deadTypes)) {
            DelegatingLogger.logMessage("Bajada de $type congelada: hay eventos muertos ($deadTypes)")
            return
        }
        // An exception thrown inside any branch propagates to the caller and skips the stamp and
        // emission below.
        when (type) {
            ReportType.CATALOG -> syncCatalog()
            ReportType.STOCK -> {
                // The event count runs only when SyncHelper finds a tenant id; without one, this
                // branch only pulls the stock policy.
                getTenantId(database)?.let { repository.countEvents(it) }
                // La política de stock se baja junto con las correcciones.
                // Best-effort: un fallo acá solo se registra.
                runCatching { syncStockPolicy() }
                    .onFailure { DelegatingLogger.logMessage("Bajada de la política de stock falló (best-effort): ${it.message}") }
            }
            // The paged branches share one shape: fetch builds a GET on getStoreId() plus an
            // entity path, with page size 200. It adds the watermark as updatedSince when one
            // exists and uses the same value on every page of a run.
            ReportType.SALES -> pullAll(
                watermarkKey = "sync.watermark.sales",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/sales/sync") {
                        // On the first pull for this module w is null and updatedSince is omitted,
                        // so the request carries only the paging and flag parameters.
                        w?.let { timestamp -> parameter("updatedSince", timestamp) }
                        // Sent on every page; saleCursor reads voidedAt, so a later voidedAt can
                        // carry the cursor past createdAt.
                        parameter("includeVoided", true)
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<SaleDto>>()
                },
                timestamp = { saleCursor(it) },
                apply = { applySale(it) }
            )
            ReportType.RETURNS -> pullAll(
                watermarkKey = "sync.watermark.sale_returns",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/sale-returns/sync") {
                        w?.let { timestamp -> parameter("updatedSince", timestamp) }
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<SaleReturnDto>>()
                },
                timestamp = { saleReturnCursor(it) },
                apply = { applySaleReturn(it) }
            )
            ReportType.USERS -> syncUsers()
            ReportType.CUSTOMERS -> pullAll(
                watermarkKey = "sync.watermark.customers",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/customers/sync") {
                        w?.let { timestamp -> parameter("updatedSince", timestamp) }
                        // includeInactive=true is sent only for customers and suppliers among
                        // these modules.
                        parameter("includeInactive", true)
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<CustomerDto>>()
                },
                timestamp = { customerCursor(it) },
                apply = { applyCustomer(it) }
            )
            ReportType.SUPPLIERS -> pullAll(
                watermarkKey = "sync.watermark.suppliers",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/purchasing/suppliers/sync") {
                        w?.let { ts -> parameter("updatedSince", ts) }
                        parameter("includeInactive", true)
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<SupplierDto>>()
                },
                timestamp = { supplierCursor(it) },
                apply = { applySupplier(it) }
            )
            ReportType.INVENTORY_MOVEMENTS -> pullAll(
                watermarkKey = "sync.watermark.inventory_movements",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/inventory/movements/sync") {
                        w?.let { ts -> parameter("updatedSince", ts) }
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<InventoryMovementDto>>()
                },
                timestamp = { inventoryMovementCursor(it) },
                apply = { applyInventoryMovement(it) }
            )
            ReportType.CASH_CLOSES -> pullAll(
                watermarkKey = "sync.watermark.cash_closes",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/cash-closes/sync") {
                        w?.let { ts -> parameter("updatedSince", ts) }
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<CashRegisterCloseDto>>()
                },
                timestamp = { cashRegisterCloseCursor(it) },
                apply = { applyCashRegisterClose(it) }
            )
            ReportType.PURCHASES -> pullAll(
                watermarkKey = "sync.watermark.purchases",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/purchasing/purchases/sync") {
                        w?.let { ts -> parameter("updatedSince", ts) }
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<PurchaseDto>>()
                },
                timestamp = { purchaseCursor(it) },
                apply = { applyPurchase(it) }
            )
            // Consumos, lotes activos y lotes, en ese orden.
            ReportType.INVENTORY_LOTS -> {
                // The three pulls keep separate watermarks. If one throws, the pulls after it are
                // not attempted and no stamp is written, while watermarks already advanced by
                // earlier pulls stay advanced.
                pullAll(
                    watermarkKey = "sync.watermark.lot_consumptions",
                    fetch = { w, p ->
                        getClient().get("${getStoreId()}/api/v1/inventory/lot-consumptions/sync") {
                            w?.let { ts -> parameter("updatedSince", ts) }
                            parameter("page", p)
                            parameter("size", 200)
                        }.body<PagedResponse<LotConsumptionDto>>()
                    },
                    timestamp = { lotConsumptionCursor(it) },
                    apply = { applyLotConsumption(it) }
                )
                pullAll(
                    watermarkKey = "sync.watermark.active_lots",
                    fetch = { w, p ->
                        getClient().get("${getStoreId()}/api/v1/inventory/active-lots/sync") {
                            w?.let { ts -> parameter("updatedSince", ts) }
                            parameter("page", p)
                            parameter("size", 200)
                        }.body<PagedResponse<ProductActiveLotDto>>()
                    },
                    timestamp = { productActiveLotCursor(it) },
                    apply = { applyProductActiveLot(it) }
                )
                pullAll(
                    watermarkKey = "sync.watermark.inventory_lots",
                    fetch = { w, p ->
                        getClient().get("${getStoreId()}/api/v1/inventory/lots/sync") {
                            w?.let { ts -> parameter("updatedSince", ts) }
                            parameter("page", p)
                            parameter("size", 200)
                        }.body<PagedResponse<InventoryLotDto>>()
                    },
                    timestamp = { inventoryLotCursor(it) },
                    apply = { applyInventoryLot(it) }
                )
            }
            ReportType.PROMOTIONS -> pullAll(
                watermarkKey = "sync.watermark.promotions",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/promotions/sync") {
                        w?.let { ts -> parameter("updatedSince", ts) }
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<PromotionDto>>()
                },
                timestamp = { promotionCursor(it) },
                apply = { applyPromotion(it) }
            )
            ReportType.CAJA_SHIFTS -> pullAll(
                watermarkKey = "sync.watermark.caja_shifts",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/caja-shifts/sync") {
                        w?.let { ts -> parameter("updatedSince", ts) }
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<CajaShiftDto>>()
                },
                timestamp = { cajaShiftCursor(it) },
                apply = { applyCajaShift(it) }
            )
            ReportType.DAY_SEALS -> pullAll(
                watermarkKey = "sync.watermark.day_seals",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/day-seals/sync") {
                        w?.let { ts -> parameter("updatedSince", ts) }
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<DaySealDto>>()
                },
                timestamp = { daySealCursor(it) },
                apply = { applyDaySeal(it) }
            )
        }
        // Reached only when the branch returns without throwing, including when syncCatalog finds
        // the version unchanged, so even a no-op catalog check resets the debounce window.
        database.appMetadataQueries.upsert(SyncKeys.lastPulledKey(type), clock().toString())

        // The result of tryEmit is ignored; with DROP_OLDEST it never fails for lack of buffer
        // space.
        _events.tryEmit(type)
    }

    // Named companion, so the key builder is reachable as SyncKeys.lastPulledKey, the form
    // syncType uses when stamping.
    companion object SyncKeys {
        /** Clave de checkpoint por módulo, p.ej. lastPulledKey(ReportType.SALES) == "sync.last_pulled.sales". */
        fun lastPulledKey(type: ReportType): String = "sync.last_pulled.${type.name.lowercase()}"

        private const val DEBOUNCE_MS = 120_000L // 2 min: por debajo, el módulo no vuelve a consultar

        /** Módulos que hidrata syncAll, en el orden en que se intentan. */
        private val SYNC_MODULES: List<ReportType> =
            listOf(
                ReportType.SALES,
                ReportType.RETURNS,
                ReportType.CUSTOMERS,
                ReportType.SUPPLIERS,
                ReportType.INVENTORY_MOVEMENTS,
                ReportType.CASH_CLOSES,
                ReportType.PURCHASES,
                ReportType.INVENTORY_LOTS,
                ReportType.DAY_SEALS,
                ReportType.CAJA_SHIFTS,
                ReportType.PROMOTIONS,
                ReportType.USERS,
            )
    }

    // ──────────────────────────────────────────────────────────────────────────
    // Pull: Cloud → Local
    // ──────────────────────────────────────────────────────────────────────────

    private suspend fun syncUsers() {
        // Users have no watermark: every call walks the pages from 0, 200 per page, and hands each
        // page to applyUsers inside its own transaction.
        var pageNum = 0
        do {
            val page: PagedResponse<CachedUserDto> =
                httpClient.get("$baseUrl/api/v1/users/sync") {
                    parameter("page", pageNum)
                    parameter("size", 200)
                }.body()

            // An empty page ends the pull.
            if (page.content.isEmpty()) break

            // Pages already committed stay written if a later request throws.
            database.transaction { applyUsers(page, this) }

            // Example: totalPages 3 fetches pages 0, 1 and 2, then pageNum 3 fails the check; an
            // empty page stops the loop earlier without writing anything for it.
            pageNum++
        } while (pageNum < page.totalPages)
    }

    private suspend fun syncStockPolicy() {
        // One request with no paging, and the whole reconciliation runs in a single transaction,
        // so an exception inside applyStockPolicy rolls back all its upserts and deletes.
        val dto: StockPolicyDto =
            httpClient.get("$baseUrl/api/v1/inventory/stock-policy").body()
        // Override keys are this prefix plus the productId, e.g. stock_policy:p1 for product p1;
        // the same prefix selects the stored keys considered for deletion.
        val keyPrefix = "stock_policy:"
        database.transaction { applyStockPolicy(dto, keyPrefix, this) }
    }

    private suspend fun syncCatalog() {
        val syncStatus: SyncStatusDto =
            httpClient.get("$baseUrl/api/v1/tenant/sync-status").body()

        val cloudVersion = syncStatus.version
        val query = database.appMetadataQueries.selectByKey("sync.watermark")
        val localVersion = query.executeAsOneOrNull()

        // Plain equality on the stored value: a missing local version (null) differs from any
        // non-null cloud version, so the first run always syncs.
        if (localVersion == cloudVersion) {
            return
        }

        // localVersion goes to syncProducts as is, so it receives null on the first run.
        productSyncer.syncProducts(localVersion)
        productSyncer.syncCategories()
        productSyncer.syncCustomBaseUnits()
        productSyncer.syncCustomUnits()

        // Written last, so if any of the four catalog calls throws, the old version stays and the
        // next call repeats all four.
        database.appMetadataQueries.upsert("sync.watermark", cloudVersion)
    }

    // ── Generic paged pull ────────────────────────────────────────────────────

    private fun getClient(): HttpClient = httpClient

    // Returns baseUrl unchanged, so every URL in syncType is baseUrl followed by the entity path,
    // the same base that syncUsers, syncStockPolicy and syncCatalog use directly.
    private fun getStoreId(): String = baseUrl

    // T is the entity DTO. fetch gets the stored watermark and a page index, timestamp turns an
    // item into a string cursor, and apply writes one item.
    private suspend fun <T> pullAll(
        watermarkKey: String,
        fetch: suspend (String?, Int) -> PagedResponse<T>,
        timestamp: (T) -> String,
        apply: (T) -> Unit,
    ) {
        // This is null on the first pull for this key and is passed to fetch unchanged.
        val since = database.appMetadataQueries.selectByKey(watermarkKey).executeAsOneOrNull()
        // Starting from since means a run whose items are all older than the watermark leaves it
        // unchanged.
        var latestCursor = since
        var page = 0
        // The loop stops on the first empty page or once the incremented page index reaches
        // totalPages; for example, totalPages 2 fetches pages 0 and 1.
        do {
            // Every page is requested with since, not latestCursor, so all pages of a run belong
            // to the same server query.
            val response = fetch(since, page)
            if (response.content.isNotEmpty()) {
                // Each page commits in its own transaction, while the watermark is written only
                // after the loop. If a later page throws, earlier pages stay applied and the next
                // run pulls them again from the old watermark.
                database.transaction { response.content.forEach { apply(it) } }
                // Track the most recent cursor to avoid re-pulling
                for (item in response.content) {
                    val cursor = timestamp(item)
                    // Cursors are compared as strings, lexicographically; timestamps of one fixed
                    // format and width order the same way as the times they encode.
                    if (latestCursor == null || cursor > latestCursor) {
                        latestCursor = cursor
                    }
                }
            }
        } while (response.content.isNotEmpty() && ++page < response.totalPages)
        // Update sync cursor once after all pages processed, not during pagination
        if (latestCursor != null && latestCursor != since) {
            // Skipped when nothing was pulled or no cursor exceeded the stored one, so an idle run
            // writes nothing.
            database.appMetadataQueries.upsert(watermarkKey, latestCursor)
        }
    }

    // ── Cursor extractors and apply helpers, one pair per entity ──────────────

    // Sale: the later of createdAt and voidedAt
    private fun saleCursor(sale: SaleDto): String = maxOf(sale.createdAt, sale.voidedAt ?: sale.createdAt)

    private fun applySale(sale: SaleDto) {
        dbState.applySale(sale)
    }

    // SaleReturn uses createdAt as cursor
    private fun saleReturnCursor(dto: SaleReturnDto): String = dto.createdAt

    // Like every apply helper used with pullAll, this runs inside the transaction block that
    // pullAll opens for the current page.
    private fun applySaleReturn(dto: SaleReturnDto) = catalogSyncer.applySaleReturn(dto)

    // Customer uses updatedAt as cursor
    private fun customerCursor(dto: CustomerDto): String = dto.updatedAt

    private fun applyCustomer(dto: CustomerDto) = customerSync.applyFromServer(dto)

    // Supplier uses updatedAt as cursor
    private fun supplierCursor(dto: com.brarolia.pos.shared.api.dto.SupplierDto): String = dto.updatedAt

    private fun applySupplier(dto: com.brarolia.pos.shared.api.dto.SupplierDto) = supplierSync.upsertSupplier(dto)

    // InventoryMovement uses createdAt as cursor
    private fun inventoryMovementCursor(dto: InventoryMovementDto): String = dto.createdAt

    private fun applyInventoryMovement(dto: InventoryMovementDto) = inventorySync.saveMovement(dto)

    // CashRegisterClose uses createdAt as cursor
    private fun cashRegisterCloseCursor(dto: CashRegisterCloseDto): String = dto.createdAt

    private fun applyCashRegisterClose(dto: CashRegisterCloseDto) = cashCloseSync.applyFromServer(dto)

    // LotConsumption uses consumedAt as cursor
    private fun lotConsumptionCursor(dto: LotConsumptionDto): String = dto.consumedAt

    // lotSync takes consumptions here and lots in applyInventoryLot, in the order the
    // INVENTORY_LOTS branch pulls them.
    private fun applyLotConsumption(dto: LotConsumptionDto) = lotSync.saveLotConsumption(dto)

    // ProductActiveLot: serverUpdatedAt, falling back to setAt
    private fun productActiveLotCursor(dto: ProductActiveLotDto): String = dto.serverUpdatedAt ?: dto.setAt

    private fun applyProductActiveLot(dto: ProductActiveLotDto) = activeLotSync.applyFromServer(dto)

    // InventoryLot uses receivedAt as cursor
    private fun inventoryLotCursor(dto: com.brarolia.pos.shared.api.dto.InventoryLotDto): String = dto.receivedAt

    private fun applyInventoryLot(dto: com.brarolia.pos.shared.api.dto.InventoryLotDto) = lotSync.saveLot(dto)

    // Promotion: serverUpdatedAt is nullable, falls back to ""
    private fun promotionCursor(dto: com.brarolia.pos.shared.api.dto.PromotionDto): String = dto.serverUpdatedAt ?: ""

    private fun applyPromotion(dto: com.brarolia.pos.shared.api.dto.PromotionDto) = cache.savePromotion(dto)

    // CajaShift: closedAt, falling back to openedAt
    private fun cajaShiftCursor(dto: com.brarolia.pos.shared.api.dto.CajaShiftDto): String = dto.closedAt ?: dto.openedAt

    private fun applyCajaShift(dto: com.brarolia.pos.shared.api.dto.CajaShiftDto) = cajaShiftSync.applyFromServer(dto)

    // DaySeal uses updatedAt as cursor
    private fun daySealCursor(dto: com.brarolia.pos.shared.api.dto.DaySealDto): String = dto.updatedAt

    private fun applyDaySeal(dto: com.brarolia.pos.shared.api.dto.DaySealDto) = daySealSync.applyServerSeal(dto)

    // Purchase: updatedAt, falling back to createdAt
    private fun purchaseCursor(dto: com.brarolia.pos.shared.api.dto.PurchaseDto): String = dto.updatedAt ?: dto.createdAt

    private fun applyPurchase(dto: com.brarolia.pos.shared.api.dto.PurchaseDto) = purchaseSync.applyPurchase(dto)

    // Applies every cached user of a pulled page
    private fun applyUsers(response: PagedResponse<CachedUserDto>, tx: TransactionWithoutReturn) {
        // Called inside the transaction of syncUsers, so a page of users is written together or
        // not at all.
        response.content.forEach { dto ->
            cachedUserCache.applyFromServer(dto)
        }
    }

    // Applies the global tenant policy + any per-product overrides from the server.
    //
    // Reconciliation strategy:
    //  1. Upsert the global policy and every override returned by the server.
    //  2. Delete any previously stored per-product key that is no longer present
    //     in the server response.
    // Keys with local changes (SyncHelper.hasBlockingEvents) are left untouched.
    private fun applyStockPolicy(dto: StockPolicyDto, prefix: String, tx: TransactionWithoutReturn) {
        // The global policy is checked for blocking events under the key stock_policy itself,
        // separately from the per-product keys.
        if (!SyncHelper.hasBlockingEvents(database, "stock_policy")) {
            database.appMetadataQueries.upsert("stock_policy", dto.policy)
        }
        // associate keeps the last override when the server repeats a productId.
        val serverOverrideKeys = dto.overrides
            .associate { "$prefix${it.productId}" to it.policy }

        // Upsert per-product overrides
        serverOverrideKeys.forEach { (key, value) ->
            if (!SyncHelper.hasBlockingEvents(database, key)) {
                database.appMetadataQueries.upsert(key, value)
            }
        }

        // Delete per-product rules that the server no longer has as overrides.
        val keysInDb = database.appMetadataQueries.selectKeysWithPrefix(prefix).executeAsList()
        // keysInDb is read after the upserts, so it includes the keys just written; those are in
        // serverOverrideKeys and filtered out. Example: local p1 and p2 with only p1 from the
        // server deletes stock_policy:p2, unless that key has blocking events.
        keysInDb
            .filter { localKey ->
                localKey !in serverOverrideKeys.keys &&
                    !SyncHelper.hasBlockingEvents(database, localKey) // don't delete if fresh local changes exist
            }
            .forEach { staleKey -> database.appMetadataQueries.deleteByKey(staleKey) }
    }
}
