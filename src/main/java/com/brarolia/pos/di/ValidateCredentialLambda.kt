/*
 * Reports whether the stored refresh token renews the session, and returns false if no token is
 * stored.
 */
package com.brarolia.pos.di

import com.brarolia.pos.auth.api.AuthService
import org.koin.core.scope.Scope

class ValidateCredentialLambda(private val scope: Scope) {
    suspend operator fun invoke(): Boolean {
        // Resolved from the Koin scope on every call, not when the object is constructed.
        val repository: AuthService = scope.get()
        val refreshToken = repository.getStoredTokens()?.refreshToken ?: return false
        return repository.refreshSession(refreshToken).isSuccess
    }
}
