/*
 * Sends ticket data to a backend over HTTP, either to email a ticket to a customer or to get a
 * shareable link for it. Both public calls post a JSON body to a path under baseUrl and pass the
 * request through one private wrapper. The wrapper caps each request at 15 seconds and turns
 * unsuccessful statuses, timeouts and other exceptions into failed Results carrying Spanish
 * messages for the user.
 */
package com.brarolia.pos.printer.service

import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.shared.api.dto.ErrorResponse
import com.brarolia.pos.shared.api.dto.TicketDataDto
import com.brarolia.pos.shared.api.dto.TicketEmailRequestDto
import com.brarolia.pos.shared.api.dto.TicketShareLinkRequestDto
import com.brarolia.pos.shared.api.dto.TicketShareLinkResponseDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.withTimeout

internal class TicketApiClient(
    private val client: HttpClient,
    private val settings: AuthSession,
    private val baseUrl: String,
) : TicketShareService {

    override suspend fun sendTicket(
        ticketData: TicketDataDto,
        email: String,
        customerName: String,
        storeName: String,
    ): Result<Unit> {
        // The trailing map drops the response, so the caller learns only success or the failure
        // message.
        return executeWithTimeout("No se pudo enviar el ticket") {
            client.post("$baseUrl/api/v1/tickets/email") {
                contentType(ContentType.Application.Json)
                setBody(
                    TicketEmailRequestDto(
                        ticketData = ticketData,
                        customerName = customerName,
                        storeName = storeName,
                        email = email,
                    ),
                )
            }
        }.map { }
    }

    override suspend fun createShareLink(
        ticketData: TicketDataDto,
        storeName: String,
    ): Result<TicketShareLinkResponseDto> {
        // mapCatching turns a response body that can't be decoded into a failed Result instead of
        // throwing.
        return executeWithTimeout("No se pudo generar el enlace del ticket") {
            client.post("$baseUrl/api/v1/tickets/share-link") {
                contentType(ContentType.Application.Json)
                setBody(
                    TicketShareLinkRequestDto(
                        ticketData = ticketData,
                        storeName = storeName,
                    ),
                )
            }
        }.mapCatching { response ->
            response.body<TicketShareLinkResponseDto>()
        }
    }

    private suspend fun executeWithTimeout(
        defaultError: String,
        request: suspend () -> HttpResponse,
    ): Result<HttpResponse> {
        return try {
            // The limit is 15 000 ms; on expiry withTimeout throws TimeoutCancellationException.
            val response = withTimeout(15_000L) { request() }
            if (response.status.isSuccess()) {
                Result.success(response)
            } else {
                val message = extractErrorMessage(response, defaultError)
                Result.failure(Exception(message))
            }
        } catch (e: TimeoutCancellationException) {
            // TimeoutCancellationException is a subclass of CancellationException, so this clause
            // must stay first or a timeout would be rethrown as cancellation.
            Result.failure(Exception("No se pudo contactar el servidor. Verifica tu internet."))
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the caller's coroutine still stops; the Exception clause
            // below would otherwise catch it.
            throw e
        } catch (e: Exception) {
            Result.failure(Exception("No se pudo contactar el servidor. Verifica tu internet."))
        }
    }

    /**
     * Statuses 401, 403 and 409 get fixed messages; any other status takes the message from the
     * ErrorResponse body, falling back to the caller's default. For example, a 500 with a body
     * that isn't ErrorResponse JSON yields "No se pudo enviar el ticket" for sendTicket.
     */
    private suspend fun extractErrorMessage(response: HttpResponse, fallback: String): String =
        when (response.status) {
            HttpStatusCode.Unauthorized -> "Inicia sesión de nuevo para enviar tickets"
            HttpStatusCode.Forbidden -> "Tu plan no incluye envío de tickets"
            HttpStatusCode.Conflict -> "El servidor no tiene URL pública configurada"
            else -> runCatching { response.body<ErrorResponse>().message }.getOrElse { fallback }
        }

}
