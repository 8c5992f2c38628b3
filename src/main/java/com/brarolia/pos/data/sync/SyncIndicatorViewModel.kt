package com.brarolia.pos.data.sync

import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.sync.SyncManager
import com.brarolia.pos.sync.ui.SyncStatus as SyncIndicator
import com.brarolia.pos.sync2.DataFreshnessSource
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.sync2.SyncWorker
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * ViewModel del indicador de salud de sincronización de la Home.
 *
 * Combina sus señales en un único [SyncIndicator.SyncState] precomputado para la UI:
 *
 * - **Frescura:** [DataFreshnessSource.freshness].
 * - **Push pendiente + conectividad:** [SyncManager.state] (cola local, escrituras
 *   fallando y la señal `isOnline`).
 * - **Gate de la suite:** [LicenseProvider] — `Feature.CLOUD_SYNC`.
 * - **Refresco manual en curso.**
 *
 * El `tenantId` es el identificador de instalación del dispositivo
 * ([DeviceInstallationId]).
 */
class SyncIndicatorViewModel(
    private val database: EnaroDb,
    private val featureGate: LicenseProvider,
    syncManager: SyncManager,
    private val syncRepository: DataFreshnessSource,
    private val refreshRepository: SyncWorker,
    deviceInstallationId: DeviceInstallationId,
    private val scope: CoroutineScope,
) {

    /**
     * Read once at construction.
     */
    private val tenantId: String = deviceInstallationId.installationId()

    // Preferencia persistida de colapsado; sin valor guardado arranca expandido.
    private val collapsedState =
        MutableStateFlow(
            database.appMetadataQueries
                .selectByKey("ui.sync_indicator.collapsed")
                .executeAsOneOrNull()
                ?.toBoolean()
                ?: false,
        )

    val collapsed: StateFlow<Boolean> = collapsedState.asStateFlow()

    private val refreshingState = MutableStateFlow(false)

    /** Verdadero mientras corre el refresco manual. */
    val refreshing: StateFlow<Boolean> = refreshingState.asStateFlow()

    /**
     * The plan value is ignored on purpose: observing it only makes a plan change re-emit, so
     * `hasFeature` is read again. `combine` waits for all four flows to emit once, so
     * `DEFAULT_STATE` holds until then. Eagerly starts collecting at construction.
     */
    val indicatorState: StateFlow<SyncIndicator.SyncState> =
        combine(
            syncRepository.freshness,
            syncManager.state,
            featureGate.observePlan(),
            refreshingState,
        ) { dto, syncState, _, refreshing ->
            SyncIndicator.build(
                dto = dto,
                tenantId = tenantId,
                plusGranted = featureGate.hasFeature(Feature.CLOUD_SYNC),
                isOnline = syncState.isOnline,
                isSyncing = syncState.isSyncing || refreshing,
                pendingCount = syncState.pendingCount,
                deadCount = syncState.deadCount,
            )
        }.stateIn(scope, SharingStarted.Eagerly, DEFAULT_STATE)

    /** Colapsa/expande y persiste la preferencia (sobrevive reinicios). */
    fun toggleCollapsed() {
        val next = !collapsedState.value
        collapsedState.value = next
        // Stored as "true"/"false". On read, any other value becomes false. The in-memory value
        // changes before the write.
        database.appMetadataQueries.upsert("ui.sync_indicator.collapsed", next.toString())
    }

    /**
     * Refresco manual: procesa de inmediato TODOS los tipos de reporte y vuelve a
     * leer el pull.
     *
     * Emite el estado de refresco mientras corre. No hace nada sin
     * `Feature.CLOUD_SYNC`. `process(force=true)` hace el build; el `refresh()`
     * posterior trae lo recién listo. Best-effort por tipo: un fallo solo se loguea.
     */
    fun refreshManually() {
        if (refreshingState.value) return // ya en curso → ignora el doble toque
        if (!featureGate.hasFeature(Feature.CLOUD_SYNC)) return
        // The flag is set before launching, so the UI shows syncing at once and a second tap is
        // rejected by the guard above.
        refreshingState.value = true
        scope.launch {
            try {
                // Types run one after another; one failing does not stop the rest.
                ReportType.entries.forEach { type ->
                    runCatching { refreshRepository.process(type, force = true) }
                        .onFailure { e ->
                            DelegatingLogger.logMessage(
                                "Refresco manual: $type falló (best-effort): ${e.message}",
                            )
                        }
                }
                // Runs only after every type is processed, so the pull reads what was just built.
                // Its failure is swallowed without logging.
                runCatching { syncRepository.refresh() }
            } finally {
                // Reset in `finally` so the indicator clears even when the coroutine is cancelled.
                refreshingState.value = false
            }
        }
    }

    /**
     * Everything hidden, empty caption, until the first combined value.
     */
    companion object {
        /** Estado base antes del primer valor combinado. */
        private val DEFAULT_STATE =
            SyncIndicator.SyncState(
                visibility = SyncIndicator.StatusVisibility.Oculto,
                mode = SyncIndicator.SyncMode.Oculto,
                title = "",
            )
    }
}
