package com.brarolia.pos.auth.api

import com.brarolia.pos.shared.api.dto.LoginResponse

/**
 * Result of a successful login or code verification. [Authenticated.newDeviceUnderFree]
 * flags a new device signed in under the Free plan.
 */
sealed interface LoginOutcome {
    /**
     * Both variants carry the LoginResponse, so an exhaustive when over this sealed type must also
     * handle TenantMismatch.
     */
    data class Authenticated(
        val response: LoginResponse,
        val newDeviceUnderFree: Boolean = false,
    ) : LoginOutcome

    /** The login belongs to a tenant other than the one this device is bound to. */
    data class TenantMismatch(
        val response: LoginResponse,
        val boundBusinessName: String,
    ) : LoginOutcome
}
