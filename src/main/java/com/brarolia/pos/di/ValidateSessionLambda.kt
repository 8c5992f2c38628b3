/*
 * Returns true only when a stored refresh token exists and refreshSession with it reports success.
 */
package com.brarolia.pos.di

import com.brarolia.pos.auth.api.AuthService

class ValidateSessionLambda(private val repository: AuthService) {
    suspend operator fun invoke(): Boolean {
        val refreshToken = repository.getStoredTokens()?.refreshToken ?: return false
        return repository.refreshSession(refreshToken).isSuccess
    }
}
