/*
 * Wraps the users REST endpoints under baseUrl with a Ktor HttpClient: a paged, filterable list,
 * creation by POST and update by PUT. Each call sends the request, checks the status, and then
 * either decodes the typed body or builds a failure from extractErrorMessage with a Spanish
 * fallback text.
 */
package com.brarolia.pos.remote.api

import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.shared.api.dto.CreateUserRequest
import com.brarolia.pos.shared.api.dto.ErrorResponse
import com.brarolia.pos.shared.api.dto.PagedResponse
import com.brarolia.pos.shared.api.dto.UpdateUserRequest
import com.brarolia.pos.shared.api.dto.UserDto
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

/**
 * Every call returns a Result instead of throwing: a non-2xx status becomes a failure carrying the
 * server's message or a fixed fallback, and any exception from sending or decoding, other than a
 * cancellation, becomes a failure too.
 */
class UserApiClient(
    private val httpClient: HttpClient,
    private val sessionProvider: AuthSession,
    private val baseUrl: String
) : UserApi {

    // Falls back to defaultMessage when the error body cannot be read.
    private suspend fun extractErrorMessage(response: io.ktor.client.statement.HttpResponse, defaultMessage: String): String {
        // runCatching also absorbs a decode failure, such as an empty or non-JSON error body, so
        // getOrDefault yields defaultMessage instead of throwing.
        val errorMessage = runCatching { response.body<ErrorResponse>().message }
        return errorMessage.getOrDefault(defaultMessage)
    }

    override suspend fun getUsers(
        page: Int,
        size: Int,
        search: String?,
        roleId: String?
    ): Result<PagedResponse<UserDto>> {
        return try {
            // page and size are always sent. search and roleId are added only when non-blank, so
            // search="  " with roleId="r1" sends only page, size and roleId.
            val response = httpClient.get("$baseUrl/api/v1/users") {
                parameter("page", page)
                parameter("size", size)
                if (!search.isNullOrBlank()) parameter("search", search)
                if (!roleId.isNullOrBlank()) parameter("roleId", roleId)
            }

            // This return leaves the function from inside try, so any non-2xx status, such as 404
            // or 500, never reaches the body decode below.
            if (!response.status.isSuccess()) {
                return Result.failure(Exception(extractErrorMessage(response, "No se pudieron cargar los usuarios")))
            }

            // A body that doesn't match PagedResponse<UserDto> throws here and is caught by the
            // generic Exception branch below.
            val body = response.body<PagedResponse<UserDto>>()
            Result.success(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun createUser(request: CreateUserRequest): Result<UserDto> {
        return try {
            val response: HttpResponse = httpClient.post("$baseUrl/api/v1/users") {
                // Declares the body as JSON so the client encodes request with its JSON content
                // type.
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            if (!response.status.isSuccess()) {
                return Result.failure(Exception(extractErrorMessage(response, "No se pudo crear el usuario")))
            }

            val body = response.body<UserDto>()
            Result.success(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun updateUser(
        id: String,
        request: UpdateUserRequest
    ): Result<UserDto> {
        return try {
            // id is placed directly into the path, so id "42" targets $baseUrl/api/v1/users/42.
            val response = httpClient.put("$baseUrl/api/v1/users/$id") {
                contentType(ContentType.Application.Json)
                setBody(request)
            }

            if (!response.status.isSuccess()) {
                return Result.failure(Exception(extractErrorMessage(response, "No se pudo actualizar el usuario")))
            }

            // Returns the user as the server sends it after the update.
            val body = response.body<UserDto>()
            Result.success(body)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }
}
