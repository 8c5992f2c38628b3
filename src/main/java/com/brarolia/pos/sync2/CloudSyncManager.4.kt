package com.brarolia.pos.sync2

import com.brarolia.pos.shared.sync.model.ReportType
import app.cash.sqldelight.TransactionWithoutReturn
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.sync.ConnectivityObserver
import com.brarolia.pos.db.EnaroDb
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
import io.ktor.client.HttpClient
import kotlinx.datetime.Instant

/**
 * Pulls server changes for each entity into the local database. Each entity keeps its own cursor
 * in app metadata and hands items to its own syncer.
 */
class CloudSyncManager(
    private val database: EnaroDb,
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val licenseProvider: LicenseProvider,
    private val connectivity: ConnectivityObserver,
    private val syncAction: suspend () -> Unit,
    private val clock: () -> Instant,
    private val dbState: SaleStateUpserter,
    private val catalogSyncer: CatalogSyncer,
    private val cachedUserCache: CachedUserCache,
    private val customerSync: CustomerSync,
    private val supplierSync: SupplierSync,
    private val inventorySync: InventorySync,
    private val cashCloseSync: CashCloseSync,
    private val purchaseSync: PurchaseSync,
    private val lotSync: LotSync,
    private val daySealSync: DaySealWriter,
    private val cajaShiftSync: CajaShiftSync,
    private val cache: PromotionCache,
    private val activeLotSync: ActiveLotSync,
) : SyncWorker {

    /**
     * Renaming an enum constant changes its key, so the stored cursor is lost and the next pull
     * starts from null. For example, a constant named FOO_BAR maps to "sync.last_pulled.foo_bar".
     */
    companion object {
        // Keyed by the enum name, not the ordinal
        fun lastPulledKey(type: ReportType): String = "sync.last_pulled.${type.name.lowercase()}"
    }

    // ── Generic paged pull ────────────────────────────────────────────────────

    private suspend fun <T> pullPaged(
        entityKey: String,
        fetchPage: suspend (String?, Int) -> PagedResponse<T>,
        getCursor: (T) -> String,
        applyItem: (T) -> Unit,
    ) {
        // This is null on the first pull for this key and is passed to fetchPage unchanged.
        val since = database.appMetadataQueries.selectByKey(entityKey).executeAsOneOrNull()
        var latestCursor = since
        var page = 0
        do {
            // Every page is requested with the same stored `since`; only the page index advances.
            // The cursor is saved only after the last page, so if a fetch throws partway through,
            // the next run pulls again from the old `since`. Items already applied then arrive a
            // second time, so each apply helper must tolerate repeats.
            val response = fetchPage(since, page)
            if (response.content.isNotEmpty()) {
                // Each page commits in its own transaction, so pages applied before a failure stay
                // written.
                database.transaction { response.content.forEach { applyItem(it) } }
                // Track the most recent cursor to avoid re-pulling
                for (item in response.content) {
                    val cursor = getCursor(item)
                    // Cursors are compared as plain strings, so every cursor format must sort in
                    // time order as text.
                    if (latestCursor == null || cursor > latestCursor) {
                        latestCursor = cursor
                    }
                }
            }
        } while (response.content.isNotEmpty() && ++page < response.totalPages)
        // Update sync cursor once after all pages processed, not during pagination
        if (latestCursor != null && latestCursor != since) {
            database.appMetadataQueries.upsert(entityKey, latestCursor)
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
        // Users are applied in page order, and an empty page applies nothing.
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
        // "stock_policy" is both the key that stores the global policy and the key checked for
        // pending local events.
        if (!SyncHelper.hasBlockingEvents(database, "stock_policy")) {
            database.appMetadataQueries.upsert("stock_policy", dto.policy)
        }
        // If the server sends the same productId twice, the later policy wins. With prefix "p."
        // and productId 7, the key is "p.7".
        val serverOverrideKeys = dto.overrides
            .associate { "$prefix${it.productId}" to it.policy }

        // Upsert per-product overrides
        serverOverrideKeys.forEach { (key, value) ->
            if (!SyncHelper.hasBlockingEvents(database, key)) {
                // A key skipped here keeps its local value, and the blocking check below also
                // stops it from being deleted.
                database.appMetadataQueries.upsert(key, value)
            }
        }

        // Delete per-product rules that the server no longer has as overrides.
        val keysInDb = database.appMetadataQueries.selectKeysWithPrefix(prefix).executeAsList()
        // Every stored key under the prefix is a candidate. An empty override list therefore
        // removes all of them except those with pending local events.
        keysInDb
            .filter { localKey ->
                localKey !in serverOverrideKeys.keys &&
                    !SyncHelper.hasBlockingEvents(database, localKey) // don't delete if fresh local changes exist
            }
            .forEach { staleKey -> database.appMetadataQueries.deleteByKey(staleKey) }
    }
}
