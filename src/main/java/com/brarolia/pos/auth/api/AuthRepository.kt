/*
 * Authenticates this device against the backend and mirrors the resulting session into the local
 * database and the in-memory session. Registration, verification, resend, login and refresh each
 * POST a JSON body to a path under baseUrl. Replies that are not 2xx become failures built from
 * the server's error body, or from a fixed Spanish fallback text when that body can't be read.
 * Successful logins go through resolveLoginResult, which checks the tenant binding before
 * storeLoginResponse writes tokens, tenant and license in one transaction, then updates
 * sessionStore and refreshes entitlements.
 */
package com.brarolia.pos.auth.api

import com.brarolia.pos.core.binding.BindingState
import com.brarolia.pos.core.binding.DeviceInstallationId
import com.brarolia.pos.core.binding.LocalDataWiper
import com.brarolia.pos.core.binding.TenantBinding
import com.brarolia.pos.core.license.LicenseFeatures
import com.brarolia.pos.core.license.LicenseProvider
import com.brarolia.pos.core.license.LicenseVerifier
import com.brarolia.pos.core.session.AuthSession
import com.brarolia.pos.db.EnaroDb
import com.brarolia.pos.shared.api.dto.ErrorResponse
import com.brarolia.pos.shared.api.dto.LoginRequest
import com.brarolia.pos.shared.api.dto.LoginResponse
import com.brarolia.pos.shared.api.dto.RefreshTokenRequest
import com.brarolia.pos.shared.api.dto.RegisterStartRequest
import com.brarolia.pos.shared.api.dto.RegisterVerifyRequest
import com.brarolia.pos.shared.api.dto.ResendCodeRequest
import com.brarolia.pos.shared.api.dto.RoleDto
import com.brarolia.pos.shared.api.dto.UserDto
import com.brarolia.pos.shared.api.entitlements.Feature
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.HttpResponse
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.datetime.Clock

/**
 * By default deviceIdProvider reads from the same database, and deviceName and appKey are blank.
 * onTenantChanged does nothing unless a callback is supplied, and it is called after every stored
 * login or persisted session, but not after a refresh.
 */
class AuthRepository(
    private val httpClient: HttpClient,
    private val database: EnaroDb,
    private val sessionStore: AuthSession,
    private val entitlements: LicenseProvider,
    private val licenseVerifier: LicenseVerifier,
    private val baseUrl: String,
    private val tenantStore: TenantBinding,
    private val syncTrigger: LocalDataWiper,
    private val deviceIdProvider: DeviceInstallationId = DeviceInstallationId(database),
    private val deviceName: String = "",
    private val onTenantChanged: (String) -> Unit = {},
    private val appKey: String = "",
) : AuthService {

    // Returns failure with an AuthApiException carrying the server's code and details when the
    // error body decodes. Network or serialization errors are returned as failures instead of
    // being thrown.
    override suspend fun startRegistration(request: RegisterStartRequest): Result<Unit> {
        return try {
            val response = httpClient.post("$baseUrl/api/v1/auth/register/start") {
                contentType(ContentType.Application.Json)
                // A blank appKey, including the default, sends no app-key header at all.
                if (appKey.isNotBlank()) {
                    header("X-Enaro-App-Key", appKey)
                }
                setBody(request)
            }
            if (response.status.isSuccess()) Result.success(Unit)
            else Result.failure(parseError(response, "No pudimos enviar el código. Intenta de nuevo."))
        } catch (e: CancellationException) {
            // CancellationException is itself an Exception, so this catch must come before the
            // generic one. Rethrowing it lets coroutine cancellation propagate instead of becoming
            // a Result.failure.
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Uses isNewDevice = false, so a first-use binding reached through verification never sets
    // newDeviceUnderFree.
    override suspend fun verifyCode(email: String, code: String): Result<LoginOutcome> {
        return try {
            val response = httpClient.post("$baseUrl/api/v1/auth/register/verify") {
                contentType(ContentType.Application.Json)
                setBody(RegisterVerifyRequest(email = email, code = code))
            }
            if (!response.status.isSuccess()) {
                // Returning from inside the try still yields a Result. The catch blocks only
                // handle exceptions thrown by the request or by decoding the body.
                return Result.failure(parseError(response, "No se pudo verificar el código"))
            }
            val loginResponse = response.body<LoginResponse>()
            Result.success(resolveLoginResult(loginResponse, isNewDevice = false))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Unlike startRegistration, this call sends no app-key header.
    override suspend fun resendCode(email: String): Result<Unit> {
        return try {
            val response = httpClient.post("$baseUrl/api/v1/auth/register/resend") {
                contentType(ContentType.Application.Json)
                setBody(ResendCodeRequest(email = email))
            }
            if (response.status.isSuccess()) Result.success(Unit)
            else Result.failure(parseError(response, "No pudimos reenviar el código"))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // Reads synchronously from the database and returns null when no token row exists. A missing
    // tenant row only leaves businessName null.
    override fun getStoredTokens(): StoredTokens? {
            val row = database.authTokenQueries.selectCurrent().executeAsOneOrNull() ?: return null
            val tenant = database.tenantQueries.selectCurrent().executeAsOneOrNull()
            // Permissions are stored newline-joined and split back here, with blanks dropped. For
            // example, "a\n\nb" gives [a, b], and an empty column gives an empty list. isActive is
            // always true and createdAt is the time of this read, since neither is stored.
            return StoredTokens(
                accessToken = row.access_token,
                refreshToken = row.refresh_token,
                expiresAt = row.expires_at,
                tenantId = row.tenant_id,
                tenantSlug = row.tenant_slug,
                user = UserDto(
                    id = row.user_id,
                    name = row.user_name,
                    email = row.user_email,
                    role = RoleDto(row.role_id, row.role_name, row.role_permissions.split("\n").filter { it.isNotBlank() }),
                    isActive = true,
                    createdAt = Clock.System.now(),
                    null,
                ),
                businessName = tenant?.business_name,
                permissionsVersion = row.perms_version,
            )
        }

    // The configured deviceName replaces whatever the caller put in the request.
    override suspend fun login(request: LoginRequest): Result<LoginOutcome> {
        val authRequest = request.copy(deviceName = deviceName)
        return try {
            val response = httpClient.post("$baseUrl/api/v1/auth/login") {
                contentType(ContentType.Application.Json)
                setBody(authRequest)
            }
            if (!response.status.isSuccess()) {
                // This throw is caught below and returned as a plain Exception holding only the
                // server message. Login failures therefore never carry an AuthApiException code,
                // unlike the registration calls.
                throw Exception(parseErrorMessage(response, "Credenciales invalidas"))
            }
            val loginResponse = response.body<LoginResponse>()
            // isNewDevice = true lets a first-use login on a plan without CLOUD_SYNC be flagged as
            // newDeviceUnderFree.
            Result.success(resolveLoginResult(loginResponse, isNewDevice = true))
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // A tenant that doesn't match this device's binding is reported back without storing the session.
    // Otherwise bind on first use, store the session and report the tenant change.
    private suspend fun resolveLoginResult(
        loginResponse: LoginResponse,
        isNewDevice: Boolean,
    ): LoginOutcome =
        when (val state = tenantStore.stateFor(loginResponse.tenantId)) {
            is BindingState.Mismatch -> LoginOutcome.TenantMismatch(
                loginResponse,
                state.boundBusinessName,
            )
            // The tenant is bound before the session is stored. storeLoginResponse refreshes
            // entitlements, so the hasFeature check below already reflects the license that was
            // just saved.
            BindingState.FirstUse -> {
                tenantStore.bind(loginResponse.tenantId, loginResponse.businessName, loginResponse.tenantSlug)
                storeLoginResponse(loginResponse)
                onTenantChanged(loginResponse.tenantId)
                LoginOutcome.Authenticated(
                    response = loginResponse,
                    newDeviceUnderFree = isNewDevice && !entitlements.hasFeature(Feature.CLOUD_SYNC),
                )
            }
            // The device is already bound to this tenant, so only the session is stored and bind
            // is not called again.
            BindingState.Bound -> {
                storeLoginResponse(loginResponse)
                onTenantChanged(loginResponse.tenantId)
                LoginOutcome.Authenticated(response = loginResponse)
            }
        }

    // Steps run in a fixed order: wipe, bind, store, notify. If the wipe throws, nothing is bound
    // or stored and the exception comes back as a failure.
    override suspend fun persistSession(loginResponse: LoginResponse): Result<LoginResponse> {
        return try {
            // Reset this device's local data before binding the tenant and storing the session.
            syncTrigger.resetLocalData()
            tenantStore.bind(loginResponse.tenantId, loginResponse.businessName, loginResponse.tenantSlug)
            storeLoginResponse(loginResponse)
            onTenantChanged(loginResponse.tenantId)
            Result.success(loginResponse)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    override suspend fun refreshSession(refreshToken: String): Result<LoginResponse> {
        return try {
            val response = httpClient.post("$baseUrl/api/v1/auth/refresh") {
                contentType(ContentType.Application.Json)
                setBody(RefreshTokenRequest(refreshToken))
            }
            // On a non-2xx reply the existing stored tokens are left untouched.
            if (!response.status.isSuccess()) {
                throw Exception(parseErrorMessage(response, "Token de refresco inválido o expirado"))
            }
            val token = response.body<LoginResponse>()

            // Store the refreshed tokens in place, without wiping data or rebinding the tenant.
            storeLoginResponse(token)

            Result.success(token)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    // The remote logout is attempted only when a session header exists, and any error from it is
    // swallowed. Afterwards only the token rows and the session are cleared. The tenant and
    // license rows stay in the database.
    override suspend fun logout() {
        if (sessionStore.authorizationHeader != null) {
            // Local state is cleared below even if the remote logout fails.
            runCatching {
                httpClient.post("$baseUrl/api/v1/session/logout")
            }
        }
        database.authTokenQueries.clear()
        sessionStore.clearSession()
        entitlements.refresh()
    }

    // Updates only the in-memory session. The database token row keeps its previous values.
    override fun storeTokens(accessToken: String, permsVersion: String) {
        sessionStore.setAccessToken(accessToken)
        sessionStore.setPermsVersion(permsVersion)
    }

    private fun storeLoginResponse(response: LoginResponse) {
        // expiresIn is relative, so it is turned into an absolute epoch second. For example, now
        // 1,000,000 plus expiresIn 3,600 gives 1,003,600.
        val expiresAt = Clock.System.now().epochSeconds + response.expiresIn
        // Tokens, tenant and license are written atomically, so getStoredTokens never sees a token
        // row paired with a stale tenant from a half-finished write.
        database.transaction {
            database.authTokenQueries.upsert(
                access_token = response.accessToken,
                refresh_token = response.refreshToken,
                expires_at = expiresAt,
                tenant_id = response.tenantId,
                tenant_slug = response.tenantSlug,
                user_id = response.user.id,
                user_name = response.user.name,
                user_email = response.user.email,
                role_id = response.user.role.id,
                role_name = response.user.role.name,
                role_permissions = response.user.role.permissions.joinToString("\n"),
                perms_version = response.permsVersion,
            )
            // Clearing before the upsert keeps exactly one tenant row, which is the row
            // selectCurrent reads.
            database.tenantQueries.clear()
            database.tenantQueries.upsert(
                id = response.tenantId,
                slug = response.tenantSlug,
                business_name = response.businessName,
                plan = response.plan,
            )
            // With a license token, the claims are verified against this tenant and this device's
            // installation id. Without one, the stored license is cleared.
            response.license?.let { licenseToken ->
                val claims = licenseVerifier.verify(
                    token = licenseToken,
                    tenantId = response.tenantId,
                    deviceId = deviceIdProvider.installationId(),
                    nowEpochSeconds = Clock.System.now().epochSeconds,
                )
                // When verification returns null claims, the token is still stored but with empty
                // features and a null expiry.
                val features = claims?.let { LicenseFeatures.serialize(LicenseFeatures.featuresOf(it)) }.orEmpty()
                // Claims expire in seconds, but the table stores milliseconds. For example, 2,000
                // seconds becomes 2,000,000.
                val expiresAtMillis = claims?.expiresAtEpochSeconds?.times(1000)
                database.entitlementLicenseQueries.upsert(
                    tenant_id = response.tenantId,
                    token = licenseToken,
                    plan = response.plan,
                    features = features,
                    expires_at = expiresAtMillis,
                    updated_at = Clock.System.now().toEpochMilliseconds(),
                )
            } ?: database.entitlementLicenseQueries.clear()
        }
        // The in-memory session is updated only after the transaction has completed.
        sessionStore.setAccessToken(response.accessToken)
        sessionStore.setPermsVersion(response.permsVersion)
        entitlements.refresh()
    }

    // Any failure to decode an ErrorResponse falls back to the given text. Only the message
    // survives; code and details are dropped.
    private suspend fun parseErrorMessage(response: HttpResponse, fallback: String): String =
        runCatching { response.body<ErrorResponse>().message }.getOrElse { fallback }

    // A decoded error body becomes an AuthApiException with its code, message and details.
    // Otherwise a plain Exception with the fallback text is returned.
    private suspend fun parseError(response: HttpResponse, fallback: String): Exception =
        runCatching { response.body<ErrorResponse>() }
            .map { error -> AuthApiException(code = error.code, message = error.message, details = error.details) }
            .getOrElse { Exception(fallback) }
}
