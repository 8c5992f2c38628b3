/*
 * Models each state of the authentication flow as a sealed hierarchy, so exactly one state holds
 * at a time and callers can branch on it exhaustively.
 */
package com.brarolia.pos.auth.model

import com.brarolia.pos.shared.api.dto.UserDto

sealed class AuthState {
    data object Idle : AuthState()
    data object Loading : AuthState()

    data class Authenticated(
        val user: UserDto,
        val tenantId: String,
        val tenantSlug: String,
        val businessName: String,
    ) : AuthState()

    data class AwaitingEmailCode(val verification: EmailVerification) : AuthState()

    data class Error(val message: String) : AuthState()

    data class RegisterValidationFailed(val validation: RegisterFormValidation) : AuthState()
    data class LoginValidationFailed(val validation: LoginFormValidation) : AuthState()

    /**
     * Holds both the currently bound and the incoming business names.
     */
    data class TenantConflict(
        val boundBusinessName: String,
        val incomingBusinessName: String,
    ) : AuthState()
}
