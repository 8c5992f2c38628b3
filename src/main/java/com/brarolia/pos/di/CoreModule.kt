package com.brarolia.pos.di

import com.brarolia.pos.core.db.DriverProvider
import com.brarolia.pos.core.db.SqlDriverFactory
import com.brarolia.pos.core.files.LogoRepository
import com.brarolia.pos.core.files.LogoStore
import com.brarolia.pos.core.logging.Logger
import com.brarolia.pos.core.logging.SentryLogger
import com.brarolia.pos.core.update.UpdateManager
import com.brarolia.pos.printing.CashDrawerOpener
import com.brarolia.pos.printing.EscPosTicketPrinter
import com.brarolia.pos.printing.PrinterCashDrawer
import com.brarolia.pos.printing.PrinterDiscovery
import com.brarolia.pos.printing.PrinterLookup
import com.brarolia.pos.printing.Printer
import com.brarolia.pos.sync.ConnectivityMonitor
import com.brarolia.pos.sync.ConnectivityObserver
import com.brarolia.pos.sync2.ConnectionStatus
import com.brarolia.pos.sync2.SyncStatusSource
import org.koin.core.module.Module
import org.koin.dsl.module

/**
 * CoreModule.kt
 *
 * Definiciones singleton de Koin para la base de datos, la conectividad,
 * la impresión, el logotipo, el logging y las actualizaciones.
 */

object CoreModule {
val appModule: Module = module {
    // ── Proveedor del driver de base de datos ──
    single<DriverProvider> { SqlDriverFactory() }
    // ── Observadores de Conectividad ──
    single<ConnectivityObserver> { ConnectivityMonitor() }
    // ── Estado de conexión de la sincronización ──
    single<SyncStatusSource> { ConnectionStatus() }
    // ── Impresión de tickets ESC/POS ──
    single<Printer> { EscPosTicketPrinter() }
    // ── Apertura física de cajón vía la impresora ESC/POS ──
    single<CashDrawerOpener> { PrinterCashDrawer() }
    // ── Listado de impresoras instaladas ──
    single<PrinterLookup> { PrinterDiscovery() }
    // ── Repositorio del logotipo del negocio ──
    single<LogoRepository> { LogoStore() }
    // ── Logger de la aplicación ──
    single<Logger> { SentryLogger() }
    // ── Verificador de actualizaciones ──
    single {
        // Like every binding here, this is a single, so all lookups share one instance per Koin
        // container. The current version is a literal and is not read from build settings, so it
        // only changes when this string is edited; -Denaro.update.manifestUrl sets the manifest.
        UpdateManager(
            manifestUrl = System.getProperty("enaro.update.manifestUrl", "https://api.pos-updates.example/descargas/desktop/latest.json"),
            currentVersion = "1.3.0",
        )
    }
}
}
