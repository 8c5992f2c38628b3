/*
 * Fetches the tenant's data freshness over HTTP and publishes it through a StateFlow that starts
 * at null. refresh() sends no request unless the license has CLOUD_SYNC and the connectivity
 * observer reports online. A successful response replaces the held value, while any thrown failure
 * is only logged, so the last known value stays.
 */
package com.brarolia.pos.sync2

import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.logging.DelegatingLogger
import com.brarolia.pos.shared.api.dto.DataFreshnessDto
import com.brarolia.pos.shared.api.entitlements.Feature
import com.brarolia.pos.sync.ConnectivityObserver

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Lee la frescura de datos desde `GET /api/v1/tenant/data-freshness`. Best-effort:
 * una consulta fallida (offline, servidor caído) NO limpia el último valor conocido;
 * solo se registra en el log.
 */
class HttpDataFreshnessSource(
    private val client: HttpClient,
    private val baseUrl: String,
    private val featureGate: LicenseProvider,
    private val networkStatus: ConnectivityObserver,
) : DataFreshnessSource {

    /**
     * Only refresh() writes this; callers read it through the read-only freshness view.
     */
    private val freshnessState = MutableStateFlow<DataFreshnessDto?>(null)
    override val freshness: StateFlow<DataFreshnessDto?> = freshnessState.asStateFlow()

    override suspend fun refresh() {
        // Either early return leaves the value untouched, so freshness stays null until a first
        // fetch succeeds.
        if (!featureGate.hasFeature(Feature.CLOUD_SYNC)) return
        if (!networkStatus.online.value) return
        runCatching {
            freshnessState.value = client
                .get("$baseUrl/api/v1/tenant/data-freshness")
                .body<DataFreshnessDto>()
        }.onFailure { e ->
            DelegatingLogger.logMessage("Consulta de frescura falló (offline/best-effort): ${e.message}")
        }
    }
}
