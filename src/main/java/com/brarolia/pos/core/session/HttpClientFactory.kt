package com.brarolia.pos.core.session

import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.core.logging.Logger
import com.brarolia.pos.core.logging.LoggerException
import io.ktor.client.HttpClient
import io.ktor.client.HttpClientConfig
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.HttpSend
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.plugins.plugin
import io.ktor.http.HttpHeaders
import io.ktor.http.HttpStatusCode
import io.ktor.serialization.kotlinx.json.json
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

/**
 * Fábrica de los [HttpClient] autenticados, con todos los cross-cutting plugins
 * configurados de una vez:
 *   - **Bearer**: agrega el header desde [AuthSession].
 *   - **Refresh 401**: ante un 401 que no implique revocación de sesión, pide
 *     un access token nuevo [refreshAction] (serializado con [Mutex]) y reintenta
 *     UNA vez con el bearer fresco; si no hay access token nuevo, propaga el 401.
 *   - **Revocación/perms/tenure** → señales de [sessionBus]/[permsSignal]/[tenureSignal].
 *   - 426 / versión de sync más nueva → [updateSignals].
 *   - 5xx → [errorReporter].
 *   - headers por defecto de versión de sync (`X-Enaro-Sync-Version`) y dispositivo (`X-Ventia-Device-Id`).
 *   - serialización JSON con `ignoreUnknownKeys` + `coerceInputValues` + `encodeDefaults`.
 */
object HttpClientFactory {

    fun createHttpClient(
        authSession: AuthSession,
        deviceId: DeviceInstallationId,
        sessionBus: SessionRevokedBus,
        permsSignal: PermsChangedSignal,
        tenureSignal: CajaTenureSignal,
        updateSignals: UpdateSignals,
        refreshAction: suspend () -> Boolean,
        errorReporter: Logger,
    ): HttpClient {
        val client = HttpClient { installPlugins(authSession, deviceId, sessionBus, permsSignal, tenureSignal, updateSignals, errorReporter) }

        val refreshMutex = Mutex()
        // The retry runs inside the same call, so the caller only sees the final response.
        client.plugin(HttpSend).intercept { originalRequest ->
            val tokenUsed = authSession.authorizationHeader
            val response = execute(originalRequest)
            val call = response.response
            if (call.status != HttpStatusCode.Unauthorized) return@intercept response
            // Revoked sessions are never refreshed. The validator handles the revoke signal.
            if (call.headers["X-Ventia-Session"] == "revoked") return@intercept response
            val path = response.request.url.encodedPath
            val isSessionAuthExempt = path.endsWith("/session/claim-caja")
            // Only /session/claim-caja among session paths, and no /auth/ path, tries a refresh.
            // Any other such path gets its 401 unchanged.
            if (path.contains("/auth/") || (path.contains("/session/") && !isSessionAuthExempt)) return@intercept response
            // Si otro request ya renovó el token mientras esperábamos el lock, se reintenta sin refrescar.
            val gotNewToken = refreshMutex.withLock {
                // A cleared session also counts as changed, because null differs from tokenUsed.
                // The next check then returns the original 401.
                if (authSession.authorizationHeader != tokenUsed) true else refreshAction()
            }
            if (!gotNewToken) return@intercept response
            val fresh = authSession.authorizationHeader ?: return@intercept response
            // Remove first; appending alone would leave the stale bearer as a second Authorization
            // value.
            originalRequest.headers.remove(HttpHeaders.Authorization)
            originalRequest.headers.append(HttpHeaders.Authorization, fresh)
            // Only one retry. A second 401 is returned as it is.
            execute(originalRequest)
        }
        return client
    }

    private fun HttpClientConfig<*>.installPlugins(
        authSession: AuthSession,
        deviceId: DeviceInstallationId,
        sessionBus: SessionRevokedBus,
        permsSignal: PermsChangedSignal,
        tenureSignal: CajaTenureSignal,
        updateSignals: UpdateSignals,
        errorReporter: Logger,
    ) {
        install(ContentNegotiation) {
            // Unknown server fields are ignored. Null or unknown enum values fall back to property
            // defaults, and default-valued properties are still sent.
            json(Json { ignoreUnknownKeys = true; coerceInputValues = true; encodeDefaults = true })
        }

        HttpResponseValidator {
            validateResponse { response ->
                if (response.status == HttpStatusCode.Unauthorized && response.headers["X-Ventia-Session"] == "revoked") {
                    val path = response.call.request.url.encodedPath
                    // On session paths, revocation is not broadcast. Returning skips the perms,
                    // tenure, version and 5xx checks for this response.
                    if (!path.contains("/session/")) sessionBus.emitRevoked()
                    return@validateResponse
                }
                val responsePermsVersion = response.headers["X-Ventia-Perms-Version"]
                val knownPermsVersion = authSession.permsVersion
                val path = response.call.request.url.encodedPath
                // permsVersion is not updated here, so every later response with the new value
                // signals again until setPermsVersion runs.
                if (responsePermsVersion != null && knownPermsVersion != null && responsePermsVersion != knownPermsVersion
                    && !path.contains("/auth/") && !path.contains("/session/")
                ) permsSignal.notifyPermsChanged()
                if (response.headers["X-Enaro-Caja-Tenure"] == "false") tenureSignal.notifyTenureChanged()
                // 426: el cliente requiere actualización; si no, se compara el contrato
                // de sync anunciado por el servidor con el del cliente (2).
                if (response.status.value == 426) {
                    updateSignals.markUpgradeRequired()
                } else {
                    val syncVersion = response.headers["X-Enaro-Sync-Version"]?.toIntOrNull()
                    // A missing or non-numeric header is ignored. For example, "3" marks outdated;
                    // "2" does not.
                    if (syncVersion != null && syncVersion > 2) updateSignals.markSyncOutdated()
                }
                // Logged only; the response is not turned into an exception.
                if (response.status.value >= 500) errorReporter.logException(
                    LoggerException("HTTP ${response.status.value} en ${response.call.request.url.encodedPath}")
                )
            }
        }

        defaultRequest {
            authSession.authorizationHeader?.let { headers.append(HttpHeaders.Authorization, it) }
            headers.append("X-Ventia-Device-Id", deviceId.installationId())
            // Must match the 2 compared in the validator above.
            headers.append("X-Enaro-Sync-Version", "2")
        }
    }
}
