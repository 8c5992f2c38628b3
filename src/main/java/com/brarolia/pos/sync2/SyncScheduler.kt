package com.brarolia.pos.sync2

import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.shared.sync.model.ReportType
import com.brarolia.pos.sync.ConnectivityObserver
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Programa los barridos de bajada del motor [SyncWorker]: recorre los conjuntos
 * de [ReportType.entries] y, al final, refresca la frescura remota.
 *
 * Lanza un barrido por tres disparadores:
 *
 *  1. **Barridos periódicos por intervalo** ([pollIntervalMs]) mientras la
 *     sincronización esté activa ([SyncStatusSource.syncing]).
 *  2. **Disparo reactivo** al pasar a activa la conexión
 *     ([ConnectivityObserver.online]) o la sincronización
 *     ([SyncStatusSource.syncing]), tras esperar [debounceMs].
 *  3. **Disparo reactivo** a cada emisión de [trigger].
 *
 * Cada conjunto se procesa en un `try` propio: un fallo en uno no detiene al
 * resto (es best-effort).
 */
class SyncScheduler(
    private val engine: SyncWorker,
    private val entitlements: LicenseProvider,
    private val settings: ConnectivityObserver,
    private val syncPreference: SyncStatusSource,
    private val scope: CoroutineScope,
    /**
     * Disparador reactivo: cada emisión lanza un barrido sin esperar al
     * siguiente intervalo.
     */
    private val trigger: Flow<Unit>,
    /**
     * Refresco de la frescura remota que se ejecuta al final de cada barrido,
     * tras los conjuntos procesados. Best-effort e independiente del
     * procesamiento de los conjuntos (su `try` no lo afecta).
     */
    private val freshness: DataFreshnessSource = DataFreshnessSource.EMPTY,
    /** Intervalo entre barridos (por defecto un sweep cada 240 s). */
    private val pollIntervalMs: Long = 240_000,
    /**
     * Espera (ms) tras una transición a activo de la conexión o de la
     * sincronización antes de lanzar el barrido.
     */
    private val debounceMs: Long = 3_000
) {
    private var started = false
    private var job: Job? = null

    fun start() {
        // Repeated calls do nothing; started is never reset, so the collectors are launched once
        // per instance.
        if (started) return
        started = true
        // 1) Barridos periódicos mientras la sincronización esté activa.
        scope.launch {
            while (isActive) {
                delay(pollIntervalMs)
                // The delay comes first, so the first periodic sweep runs pollIntervalMs after
                // start (240 000 ms by default), not at start; while sync is off, the tick is
                // skipped but the loop keeps going.
                if (syncPreference.observeSyncing().value) launchSweep()
            }
        }
        // 2) Disparo reactivo al cambio de estado de la conexión:
        //    cualquier transición offline→online lanza un barrido.
        scope.launch {
            // This starts as false, so a first emitted value of true counts as a transition and
            // also triggers a sweep.
            var lastEnabled = false
            settings.online.collect { enabled ->
                val justEnabled = enabled && !lastEnabled
                lastEnabled = enabled
                if (justEnabled) {
                    // The wait runs inside collect, so this collector takes no new value until the
                    // wait ends and the sweep is requested.
                    delay(debounceMs)
                    launchSweep()
                }
            }
        }
        // 3) Disparo reactivo al cambio del switch de sync: off→on lanza un
        //    barrido tras la misma espera.
        scope.launch {
            // This starts as false, so if sync is already on when collection begins, that first
            // value counts as off→on.
            var lastEnabled = false
            syncPreference.observeSyncing().collect { enabled ->
                val justEnabled = enabled && !lastEnabled
                lastEnabled = enabled
                if (justEnabled) {
                    delay(debounceMs)
                    launchSweep()
                }
            }
        }
        // 4) Disparo reactivo a cada emisión del trigger. Best-effort —
        //    launchSweep sale sin efecto si no hay licencia o ya hay un barrido
        //    en curso.
        scope.launch {
            // Emissions that arrive while a sweep is running are dropped, not queued.
            trigger.collect { launchSweep() }
        }
    }

    fun launchSweep() {
        // Sin Feature.CLOUD_SYNC no se sincroniza.
        if (!entitlements.hasFeature(Feature.CLOUD_SYNC)) return
        // Un solo barrido a la vez: no apilar rondas si ya hay una en curso.
        if (job?.isActive == true) return
        job = scope.launch {
            // Sets are processed one after another, in the order of ReportType.entries.
            for (set in ReportType.entries) {
                try {
                    engine.process(set)
                } catch (e: Throwable) {
                    // Best-effort: un conjunto que falla no aborta el resto.
                    DelegatingLogger.logMessage(
                        "Barrido de bajada: $set falló (best-effort): ${e.message}"
                    )
                }
            }
            // Refresco de la frescura, al final de los conjuntos. Su propio
            // try, independiente del de arriba; un fallo NO se propaga.
            try {
                // This runs even when every set failed.
                freshness.refresh()
            } catch (e: Throwable) {
                DelegatingLogger.logMessage(
                    "Barrido de bajada: la frescura falló (best-effort): ${e.message}"
                )
            }
        }
    }

    companion object
}
