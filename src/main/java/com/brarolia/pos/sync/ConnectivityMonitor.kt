/*
 * Tracks network reachability by repeatedly opening a TCP connection to a probe address and
 * publishing each result through a read-only StateFlow. startMonitoring launches one polling
 * coroutine on the IO dispatcher, and every round writes onlineState, which collectors of online
 * observe.
 */
package com.brarolia.pos.sync

import java.net.InetSocketAddress
import java.net.Socket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class ConnectivityMonitor : ConnectivityObserver {

    /**
     * Starts false, so observers see offline until the first probe finishes.
     */
    private val onlineState = MutableStateFlow(false)
    override val online: StateFlow<Boolean> = onlineState.asStateFlow()

    private var pollJob: Job? = null
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    override fun startMonitoring() {
        // Cancelling any earlier loop keeps repeated calls from running probes side by side.
        pollJob?.cancel()
        pollJob = scope.launch {
            while (isActive) {
                onlineState.value = checkConnectivity()
                // Rounds are at least 10 seconds apart, plus up to 3 seconds of connect timeout.
                delay(10_000)
            }
        }
    }

    companion object

    // Comprueba la conexión abriendo un socket TCP al DNS público de Google.
    private fun checkConnectivity(): Boolean = try {
        // -Denaro.connectivity.probe=host:port points the probe elsewhere.
        val (host, port) = System.getProperty("enaro.connectivity.probe", "8.8.8.8:53").split(":")
        Socket().use { socket ->
            socket.connect(InetSocketAddress(host, port.toInt()), 3000)
        }
        true
    } catch (e: Exception) {
        false
    }
}
