/*
 * Fetches one page of audit events over HTTP and wraps the outcome in a Result instead of
 * throwing. The request goes to the base URL's audit-log path with page and size, plus whichever
 * filters are non-blank. A success status decodes the paged body. Any other status becomes a
 * failure that carries the server's error message, or a fixed fallback when that body cannot be
 * read.
 */
package com.brarolia.pos.remote.api

import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.shared.api.dto.AuditEventDto
import com.brarolia.pos.shared.api.dto.ErrorResponse
import com.brarolia.pos.shared.api.dto.PagedResponse
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.statement.HttpResponse
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

class AuditLogClient(
    private val httpClient: HttpClient,
    private val sessionProvider: AuthSession,
    private val baseUrl: String,
) : AuditLogApi {

    // Falls back to the given message when the error body cannot be read.
    private suspend fun HttpResponse.extractErrorMessage(fallback: String): String =
        runCatching { call.body<ErrorResponse>().message }.getOrDefault(fallback)

    override suspend fun getAuditLog(
        page: Int,
        size: Int,
        userId: String?,
        action: String?,
        entityType: String?,
    ): Result<PagedResponse<AuditEventDto>> = try {
        val response = httpClient.get("$baseUrl/api/v1/audit-log") {
            parameter("page", page)
            parameter("size", size)
            // Null or blank filters are left out of the query, so a userId of "  " sends no userId
            // parameter.
            userId?.takeIf { it.isNotBlank() }?.let { parameter("userId", it) }
            action?.takeIf { it.isNotBlank() }?.let { parameter("action", it) }
            entityType?.takeIf { it.isNotBlank() }?.let { parameter("entityType", it) }
        }
        if (response.status.isSuccess()) {
            Result.success(response.body<PagedResponse<AuditEventDto>>())
        } else {
            Result.failure(Exception(response.extractErrorMessage("No se pudo cargar la bitacora de auditoria")))
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates instead of becoming a failed Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }
}
