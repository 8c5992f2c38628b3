package com.brarolia.pos.di

import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.core.db.DuplicateSaleRepair
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.license.LicenseRefresher
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.core.logging.Logger
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.sync.ConnectivityObserver
import com.brarolia.pos.sync.SyncManager
import com.brarolia.pos.sync2.SyncScheduler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import org.koin.core.Koin
import org.koin.core.module.Module
import org.koin.core.qualifier.named

/**
 * AppStartup.kt - Ciclo de vida del inicio de la aplicación
 *
 * PROPÓSITO:
 * Este archivo centraliza la lista de módulos de Koin y la activación
 * de los servicios de larga duración.
 */

object AppStartup {
/**
 * Registry central de todos los módulos de inyección de dependencias de la aplicación.
 */
val allModules: List<Module> = listOf(
    coroutineModule,
    storageModule,
    networkModule,
    cryptoModule,
    sessionModule,
    billingModule,
    syncModule,
    paymentModule,
    tenantModule,
    reportModule,
    cacheModule,
    clockModule,
    licenseModule,
    loggingModule
)

/** Inicializa el logger y le añade el dispositivo y el plan como etiquetas. */
fun initSession(koin: Koin) {
    val logger: Logger = koin.get()
    // The delegate is set before anything that can fail, so later DelegatingLogger messages,
    // including the licence refresh failure below, reach this logger.
    DelegatingLogger.setDelegate(logger)
    logger.setEnabled(true)
    // Tagging is best effort: if resolving the device id or the plan throws, the error is dropped
    // and the logger stays enabled without those tags.
    runCatching {
        val deviceId: DeviceInstallationId = koin.get()
        logger.setTag("device_id", deviceId.installationId())

        val licenseProvider: LicenseProvider = koin.get()
        // Reads the plan once at startup; a later plan change does not update the tag.
        val plan = licenseProvider.observePlan().value
        logger.setTag("plan", plan.name)
    }
}

/** Activa los servicios de larga duración. */
fun startServices(koin: Koin) {
    // Runs synchronously before the sync services are started.
    DuplicateSaleRepair.repair(koin.get<EnaroDb>())

    // The connection state feeds the ticket sending, the register claim and the sync.
    koin.get<ConnectivityObserver>().startMonitoring()

    // Sincronización en la nube solo si el plan incluye CLOUD_SYNC.
    val licenseProvider: LicenseProvider = koin.get()
    if (licenseProvider.hasFeature(Feature.CLOUD_SYNC)) {
        koin.get<SyncManager>().start()
        koin.get<SyncScheduler>().start()
    }

    // Revalidación de licencia al arranque, limitada a 5 segundos; un fallo solo se registra.
    koin.get<CoroutineScope>(named("appScope")).launch {
        runCatching {
            // After 5000 ms withTimeout cancels the refresh and throws; runCatching turns that,
            // like any other error, into the logged failure below, and since it runs in a launched
            // coroutine startup never waits for it.
            withTimeout(5000L) {
                koin.get<LicenseRefresher>().refreshIfLicensed()
            }
        }.onFailure { e ->
            DelegatingLogger.logMessage("Refresco de licencia al arranque falló (offline esperado): ${e.message}")
        }
    }
}
}
