/*
 * Emails a cash-close ticket by posting it as JSON to the reports endpoint under the configured
 * base URL. send builds the request body from the ticket, address and optional comment, then
 * passes the call to executeWithTimeout. That method limits the call to fifteen seconds and turns
 * error statuses, timeouts and other exceptions into a failed Result with a user-facing message.
 * Plain coroutine cancellation is rethrown instead.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.shared.api.dto.CashCloseEmailRequestDto
import com.brarolia.pos.shared.api.dto.ErrorResponse
import com.brarolia.pos.shared.api.dto.TicketDataDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout
import kotlin.coroutines.cancellation.CancellationException

/**
 * Cliente HTTP para POST /api/v1/reports/cash-close/email.
 * Envía el corte de caja por correo.
 */
class CashCloseEmailClient(
    private val client: HttpClient,
    private val baseUrl: String
) : CloseEmailSender {

    override suspend fun send(
        dto: TicketDataDto,
        email: String,
        comment: String?
    ): Result<Unit> {
        val url = "$baseUrl/api/v1/reports/cash-close/email"
        // The trailing map { } drops the response, so callers see only success or the failure
        // message.
        return executeWithTimeout {
            client.post {
                this.url(url)
                contentType(ContentType.Application.Json)
                setBody(CashCloseEmailRequestDto(dto = dto, email = email, comment = comment))
            }
        }.map { }
    }

    private suspend fun executeWithTimeout(block: suspend () -> HttpResponse): Result<HttpResponse> {
        return try {
            val response = withTimeout(REQUEST_TIMEOUT_MS) { block() }
            if (response.status.isSuccess()) {
                Result.success(response)
            } else {
                Result.failure(Exception(extractErrorMessage(response)))
            }
        } catch (e: Exception) {
            // TimeoutCancellationException is a subtype of CancellationException, so it is
            // excluded here and reported as a connection failure. Other cancellations propagate so
            // the caller's coroutine still stops.
            if (e is CancellationException && e !is TimeoutCancellationException) throw e
            Result.failure(Exception("No se pudo contactar el servidor. Verifica tu internet."))
        }
    }

    private suspend fun extractErrorMessage(response: HttpResponse): String {
        // 401 and 403 get fixed messages. Other non-success statuses use the server's
        // ErrorResponse message.
        return when (response.status) {
            HttpStatusCode.Unauthorized -> "Inicia sesión de nuevo para enviar el corte"
            HttpStatusCode.Forbidden -> "Tu plan no incluye el envío del corte por correo"
            else -> try {
                // If the body is missing or not an ErrorResponse, the catch returns the generic
                // message instead of throwing.
                response.body<ErrorResponse>().message
            } catch (_: Throwable) {
                "No se pudo enviar el corte"
            }
        }
    }

    companion object {
        private const val REQUEST_TIMEOUT_MS = 15_000L
    }
}
