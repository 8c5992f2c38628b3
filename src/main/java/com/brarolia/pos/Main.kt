/*
 * Starts the desktop app. SentryInit runs first, then Koin is started and its container is passed
 * to session setup, FeatureGate and background services. An UpdateManager starts periodic checks,
 * and finally one Compose window shows App inside UpdateHost.
 */
package com.brarolia.pos

import androidx.compose.ui.unit.DpSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Window
import androidx.compose.ui.window.application
import androidx.compose.ui.window.rememberWindowState
import com.brarolia.pos.di.AppStartup
import com.brarolia.pos.di.CoreModule
import com.brarolia.pos.core.access2.FeatureGate
import com.brarolia.pos.core.logging.SentryInit
import com.brarolia.pos.core.update.UpdateHost
import com.brarolia.pos.core.update.UpdateManager
import org.jetbrains.compose.resources.painterResource
import org.koin.core.context.startKoin
import app.resources.ResourceKeys
import app.resources.enaroIcon

fun main() {
    SentryInit.initialize()

    // Start Koin with all modules
    val koinApp = startKoin {
        // Every later koin.get and the init calls below depend on this container, so they must run
        // after startKoin returns.
        modules(AppStartup.allModules + CoreModule.appModule)
    }

    // Initialize user session
    AppStartup.initSession(koinApp.koin)

    // Initialize FeatureGate
    FeatureGate.init(koinApp.koin)

    // Start background services
    AppStartup.startServices(koinApp.koin)

    // Start periodic update checks
    val updateManager = koinApp.koin.get<UpdateManager>()
    updateManager.startPeriodicCheck()

    // application blocks the main thread, running the Compose event loop until exitApplication is
    // called, which the close button triggers.
    application {
        Window(
            onCloseRequest = ::exitApplication,
            state = rememberWindowState(
                size = DpSize(1280.dp, 800.dp)
            ),
            title = "ENARO POS",
            icon = painterResource(ResourceKeys.drawable.enaroIcon),
        ) {
            UpdateHost(updateManager) {
                App()
            }
        }
    }
}
