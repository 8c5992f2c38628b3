/*
 * Defines the closed set of authentication requests, from login and registration through
 * email-code verification, tenant rebinding and logout; being sealed, a `when` over it can be
 * checked for exhaustiveness.
 */
package com.brarolia.pos.auth.model

sealed class AuthAction {
    data object CheckSession : AuthAction()
    data object ClearValidation : AuthAction()

    data class Login(
        val tenantSlug: String,
        val email: String,
        val password: String,
    ) : AuthAction()

    /**
     * Fiscal fields are optional and default to null; the password and its confirmation are
     * carried as two separate values.
     */
    data class Register(
        val businessName: String,
        val adminName: String,
        val adminEmail: String,
        val adminPhone: String,
        val adminPassword: String,
        val confirmPassword: String,
        val fiscalRfc: String? = null,
        val fiscalAddress: String? = null,
    ) : AuthAction()

    data class VerifyCode(val code: String) : AuthAction()
    data object ResendCode : AuthAction()
    data object BackToRegisterForm : AuthAction()
    data object ConfirmRebind : AuthAction()
    data object CancelRebind : AuthAction()
    data object RefreshSession : AuthAction()
    data object Logout : AuthAction()
    data class ForceLoggedOut(val deviceLabel: String? = null) : AuthAction()
}
