/*
 * Performs role create, read, update and delete calls against the backend's REST endpoint at
 * baseUrl/api/v1/roles through a Ktor HttpClient. Each method sends one request and wraps the
 * outcome in a Result. A 2xx status decodes the body. Any other status becomes a failure carrying
 * the backend's error message or a Spanish fallback. Thrown exceptions also become failures,
 * except coroutine cancellation, which is rethrown. The methods share no mutable state and can be
 * called in any order.
 */
package com.brarolia.pos.role.repository

import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.shared.api.dto.CreateRoleRequest
import com.brarolia.pos.shared.api.dto.ErrorResponse
import com.brarolia.pos.shared.api.dto.RoleDto
import com.brarolia.pos.shared.api.dto.UpdateRoleRequest
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException

/**
 * [RoleRepository] que consume el endpoint REST de roles del backend.
 */
class RoleApiClient(
    private val httpClient: HttpClient,
    private val tokenStore: AuthSession,
    private val baseUrl: String,
) : RoleRepository {

    /**
     * Decodes the JSON array body into RoleDto items, so a 2xx with an empty array gives a
     * successful empty list.
     */
    override suspend fun getRoles(): Result<List<RoleDto>> = try {
        val response = httpClient.get("$baseUrl/api/v1/roles")
        if (response.status.isSuccess()) {
            Result.success(response.body<List<RoleDto>>())
        } else {
            Result.failure(Exception(response.extractErrorMessage("No se pudieron cargar los roles")))
        }
    } catch (e: CancellationException) {
        // CancellationException is an Exception, so this catch must come before the general one;
        // otherwise cancelling the caller's coroutine would be turned into an ordinary failed
        // Result.
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun createRole(request: CreateRoleRequest): Result<RoleDto> = try {
        val response = httpClient.post("$baseUrl/api/v1/roles") {
            // Declares the serialized request as JSON for the server.
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) {
            Result.success(response.body<RoleDto>())
        } else {
            Result.failure(Exception(response.extractErrorMessage("No se pudo crear el rol")))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun updateRole(roleId: String, request: UpdateRoleRequest): Result<RoleDto> = try {
        // roleId is inserted into the path as given, so "42" targets .../api/v1/roles/42.
        val response = httpClient.put("$baseUrl/api/v1/roles/$roleId") {
            contentType(ContentType.Application.Json)
            setBody(request)
        }
        if (response.status.isSuccess()) {
            Result.success(response.body<RoleDto>())
        } else {
            Result.failure(Exception(response.extractErrorMessage("No se pudo actualizar el rol")))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    override suspend fun deleteRole(roleId: String): Result<Unit> = try {
        val response = httpClient.delete("$baseUrl/api/v1/roles/$roleId")
        if (response.status.isSuccess()) {
            // Any 2xx counts as deleted, and the response body is never read.
            Result.success(Unit)
        } else {
            Result.failure(Exception(response.extractErrorMessage("No se pudo eliminar el rol")))
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        Result.failure(e)
    }

    // Mensaje del cuerpo de error del backend, o el mensaje por defecto si no se puede leer.
    private suspend fun HttpResponse.extractErrorMessage(defaultMessage: String): String =
        try {
            // A body that cannot be read as ErrorResponse falls back to the caller's default
            // message.
            this.body<ErrorResponse>().message
        } catch (_: Throwable) {
            defaultMessage
        }
}
