package com.brarolia.pos.sync2

import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.inventory.InventoryEvents
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.sync.ConnectivityObserver
import io.ktor.client.HttpClient
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.datetime.Clock
import kotlinx.datetime.Instant

class CloudSyncManager(
    private val database: EnaroDb,
    private val httpClient: HttpClient,
    private val baseUrl: String,
    private val config: LicenseProvider,
    private val apiClient: ConnectivityObserver,
    private val retryDelay: suspend () -> Unit,
    private val repository: InventoryEvents,
    private val clock: () -> Instant = { Clock.System.now() },
) : SyncWorker {

    // With DROP_OLDEST, emitting never suspends. A slow collector loses the oldest of the 8
    // buffered events, and with replay 0 a new subscriber sees no past events.
    private val _events =
        MutableSharedFlow<ReportType>(
            replay = 0,
            extraBufferCapacity = 8,
            onBufferOverflow = BufferOverflow.DROP_OLDEST,
        )
    override val changes: SharedFlow<ReportType> = _events.asSharedFlow()

    /**
     * Dirige el sync de [type]. Sin `force` hay DEBOUNCE por módulo: si ese módulo se sincronizó
     * hace menos de 2 min, sale sin consultar. Con `force` el sync es inmediato. Todo gateado por
     * CLOUD_SYNC y por la conectividad, y best-effort: un fallo se loguea y no tumba el flujo local.
     * Un fallo de `retryDelay` se ignora y el sync sigue.
     */
    override suspend fun process(type: ReportType, force: Boolean) {
        if (!config.hasFeature(Feature.CLOUD_SYNC)) return
        // The online check is read once up front, and a drop in connectivity later surfaces as a
        // logged failure.
        if (!apiClient.online.value) return
        // force: sin debounce, sync al instante.
        if (!force) {
            val lastSynced = readLastPulled(type)
            if (lastSynced != null) {
                val ageMs = clock().toEpochMilliseconds() - lastSynced.toEpochMilliseconds()
                // A negative age, where the stored mark is later than the clock, does not
                // debounce, so the sync runs. For example, a mark of 10:00:00 read at 10:01:30
                // gives 90_000 ms and skips the sync. Read at 10:02:00 it gives 120_000 ms and
                // syncs.
                if (ageMs in 0 until DEBOUNCE_MS) return // fresco: no gastar lectura
            }
        }
        // This runs before every sync, forced ones included. Its failure is swallowed so the sync
        // still proceeds.
        runCatching { retryDelay() }
        // The failure is logged and not rethrown, so callers on the local flow never see it.
        runCatching { syncType(type) }.onFailure { error ->
            DelegatingLogger.logMessage("Sync de m\u00f3dulo $type fall\u00f3 (offline/best-effort): ${error.message}")
        }
    }

    /** Lee el último high-water-mark por módulo; null si nunca se sincronizó o no se puede leer. */
    private fun readLastPulled(type: ReportType): Instant? {
        val raw =
            database.appMetadataQueries
                .selectByKey(lastPulledKey(type))
                .executeAsOneOrNull()
        // An unparseable value also yields null, so the module counts as never synced and is not
        // debounced.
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
        if (!config.hasFeature(Feature.CLOUD_SYNC)) return
        runCatching { retryDelay() }
        for (type in SYNC_MODULES) {
            runCatching { syncType(type) }.onFailure { error ->
                DelegatingLogger.logMessage("Hidrataci\u00f3n de $type fall\u00f3 (offline/best-effort): ${error.message}")
            }
        }
    }

    companion object {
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
}
