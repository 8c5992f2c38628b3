/*
 * Declares the auth contract: suspending calls that wrap their outcome in Result for emailed-code
 * registration, login and token refresh, beside non-suspending access to the stored session.
 */
package com.brarolia.pos.auth.api

import com.brarolia.pos.shared.api.dto.LoginRequest
import com.brarolia.pos.shared.api.dto.LoginResponse
import com.brarolia.pos.shared.api.dto.RegisterStartRequest

interface AuthService {
    suspend fun startRegistration(request: RegisterStartRequest): Result<Unit>

    /**
     * On success, yields a LoginOutcome, so callers must handle TenantMismatch as well as
     * Authenticated.
     */
    suspend fun verifyCode(email: String, code: String): Result<LoginOutcome>

    suspend fun resendCode(email: String): Result<Unit>

    suspend fun login(request: LoginRequest): Result<LoginOutcome>

    /**
     * Yields a bare LoginResponse rather than a LoginOutcome.
     */
    suspend fun refreshSession(refreshToken: String): Result<LoginResponse>

    /** One-shot read of the persisted session. */
    fun getStoredTokens(): StoredTokens?

    fun storeTokens(accessToken: String, permsVersion: String)

    suspend fun logout()

    /** Persists a [LoginResponse] into the session store. */
    suspend fun persistSession(response: LoginResponse): Result<LoginResponse>
}
