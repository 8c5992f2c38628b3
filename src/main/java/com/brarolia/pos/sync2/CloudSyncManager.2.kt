package com.brarolia.pos.sync2

import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.logging.Logger
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.sync.ConnectivityObserver
import com.brarolia.pos.inventory.InventoryEvents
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
import com.brarolia.pos.shared.api.dto.SupplierDto
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import kotlinx.datetime.Instant

class CloudSyncManager(
    private val database: EnaroDb,
    private val config: LicenseProvider,
    private val apiClient: ConnectivityObserver,
    private val retryDelay: suspend () -> Unit,
    private val repository: InventoryEvents,
    private val clock: () -> Instant,
    private val productSyncer: CatalogSync,
    private val catalogSyncer: SaleReturnWriter,
    private val inventorySync: CachedUserCache,
    private val customerSync: CustomerCache,
    private val customerSync2: SupplierWriter,
    private val inventoryMovementSync: InventoryMovementSync,
    private val cashCloseSync: CashRegisterCloseCache,
    private val lotSync: InventoryLotSync,
    private val daySealSync: DaySealWriter?,
    private val purchaseSync: PurchaseUpserter?,
    private val cache: PromotionSync,
    private val dbState: SaleUpserter,
    private val eventChannel: kotlinx.coroutines.a.u<ReportType>
) : SyncWorker {

    /**
     * Pulls one report type from the server. A type is skipped while dead queued events relevant
     * to it exist. Any exception from a fetch or apply, other than the stock policy, propagates to
     * the caller.
     */
    private suspend fun syncType(type: ReportType) {
        // Si hay eventos muertos relevantes para esta bajada, se congela:
        // no se avanza el watermark hasta que se resuelvan.
        val deadTypes = database.eventQueueQueries.selectDeadEventTypes().executeAsList()
        // Returning here skips the last-pulled write and the channel event at the end, so a frozen
        // type keeps its previous last-pulled time and listeners are not told of a pull.
        if (EventRouter.isRelevant(type, deadTypes)) {
            Logger.w("Bajada de $type congelada: hay eventos muertos ($deadTypes)")
            return
        }
        when (type) {
            ReportType.CATALOG -> syncCatalog()
            ReportType.STOCK -> {
                // With no tenant id, stock corrections are skipped without a log. The policy pull
                // and the last-pulled write still run.
                getTenantId(database)?.let { repository.syncStockCorrections(it) }
                // La política de stock se baja junto con las correcciones.
                // Best-effort: un fallo acá solo se registra.
                runCatching { applyStockPolicy() }
                    .onFailure { Logger.w("Bajada de la política de stock falló (best-effort): ${it.message}") }
            }
            ReportType.SALES -> pullAll(
                watermarkKey = "sync.watermark.sales",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/sales/sync") {
                        // With no stored watermark, updatedSince is left out of the request. The
                        // same rule applies to every pull below.
                        w?.let { timestamp -> parameter("updatedSince", timestamp) }
                        parameter("includeVoided", true)
                        parameter("page", p)
                        // Every pull requests pages of 200 rows, and the page number comes from
                        // pullAll.
                        parameter("size", 200)
                    }.body<PagedResponse<SaleDto>>()
                },
                timestamp = { it.saleTimestamp() },
                apply = { it.applySale() }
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
                timestamp = { it.saleReturnTimestamp() },
                apply = { it.applySaleReturn() }
            )
            ReportType.USERS -> syncUsers()
            ReportType.CUSTOMERS -> pullAll(
                watermarkKey = "sync.watermark.customers",
                fetch = { w, p ->
                    getClient().get("${getStoreId()}/api/v1/customers/sync") {
                        w?.let { timestamp -> parameter("updatedSince", timestamp) }
                        parameter("includeInactive", true)
                        parameter("page", p)
                        parameter("size", 200)
                    }.body<PagedResponse<CustomerDto>>()
                },
                timestamp = { it.customerTimestamp() },
                apply = { it.applyCustomer() }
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
                timestamp = { it.supplierTimestamp() },
                apply = { it.applySupplier() }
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
                timestamp = { it.inventoryMovementTimestamp() },
                apply = { it.applyInventoryMovement() }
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
                timestamp = { it.cashRegisterCloseTimestamp() },
                apply = { it.applyCashRegisterClose() }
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
                timestamp = { it.purchaseTimestamp() },
                apply = { it.applyPurchase() }
            )
            // Consumos, lotes activos y lotes, en ese orden.
            ReportType.INVENTORY_LOTS -> {
                // Each of the three pulls has its own watermark key. If a later one throws, the
                // earlier pulls are not undone here, and the last-pulled key is not written.
                pullAll(
                    watermarkKey = "sync.watermark.lot_consumptions",
                    fetch = { w, p ->
                        getClient().get("${getStoreId()}/api/v1/inventory/lot-consumptions/sync") {
                            w?.let { ts -> parameter("updatedSince", ts) }
                            parameter("page", p)
                            parameter("size", 200)
                        }.body<PagedResponse<LotConsumptionDto>>()
                    },
                    timestamp = { it.lotConsumptionTimestamp() },
                    apply = { it.applyLotConsumption() }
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
                    timestamp = { it.productActiveLotTimestamp() },
                    apply = { it.applyProductActiveLot() }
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
                    timestamp = { it.inventoryLotTimestamp() },
                    apply = { it.applyInventoryLot() }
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
                timestamp = { it.promotionTimestamp() },
                apply = { it.applyPromotion() }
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
                timestamp = { it.cajaShiftTimestamp() },
                apply = { it.applyCajaShift() }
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
                timestamp = { it.daySealTimestamp() },
                apply = { it.applyDaySeal() }
            )
        }
        // Reached only when every fetch and apply above finished without throwing, because only
        // the stock policy is wrapped in runCatching. A failed pull leaves the last-pulled time
        // unchanged. This key is separate from the per-entity "sync.watermark.*" keys.
        database.appMetadataQueries.upsert(SyncKeys.lastPulledKey(type), clock().toString())

        // Sent after the metadata upsert, so a listener reacting to this type can already read its
        // new last-pulled time.
        eventChannel.a(type)
    }

    companion object SyncKeys {
        /**
         * Lower-cases the enum name, so ReportType.INVENTORY_LOTS gives
         * "sync.last_pulled.inventory_lots". Kotlin's lowercase() ignores the device locale, so
         * the key is the same on every device.
         */
        fun lastPulledKey(type: ReportType) = "sync.last_pulled.${type.name.lowercase()}"
    }
}
