/*
 * Claims the cash-register session lock over HTTP and turns the reply into a DeviceLockState. A
 * success status grants the lock. A 409 whose body carries the CAJA_SESSION_ACTIVE code yields
 * Conflict with the other device's label. Every other status, and any failed request, yields
 * Unavailable.
 */
package com.brarolia.pos.sync

import com.brarolia.pos.shared.api.dto.ErrorResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.http.HttpStatusCode
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

class HttpCajaSessionClaimer(
    private val client: HttpClient,
    private val baseUrl: String,
) : CajaSessionClaimer {

    override suspend fun claimSession(evict: Boolean): DeviceLockState {
        val response = try {
            client.post("$baseUrl/api/v1/session/claim-caja") {
                if (evict) parameter("evict", "true")
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the calling coroutine still stops; without this, the
            // generic catch below would swallow it and return Unavailable.
            throw e
        } catch (e: Exception) {
            // Cualquier fallo de la petición cuenta como no disponible.
            return DeviceLockState.Unavailable
        }
        if (response.status.isSuccess()) return DeviceLockState.Granted
        // 409: otro dispositivo tiene la caja; el label viene en
        // ErrorResponse.details["activeDeviceLabel"].
        if (response.status == HttpStatusCode.Conflict) {
            // A body that cannot be parsed becomes null and falls through to Unavailable.
            val error = runCatching { response.body<ErrorResponse>() }.getOrNull()
            if (error?.code == "CAJA_SESSION_ACTIVE") {
                val activeLabel = error.details?.get("activeDeviceLabel").orEmpty()
                return DeviceLockState.Conflict(activeLabel)
            }
        }
        return DeviceLockState.Unavailable
    }
}
