/*
 * Checks all three login fields at once and returns one nullable Spanish error per field, where
 * null means that field passed.
 */
package com.brarolia.pos.auth.model

import com.brarolia.pos.core.password.ConnectionHolder

class LoginFormValidator(
    private val emailValidator: ConnectionHolder = ConnectionHolder(),
) {

    /**
     * Whitespace-only input such as "  " counts as blank, so it fails.
     */
    fun validateLogin(
        tenantSlug: String,
        email: String,
        password: String,
    ): LoginFormValidation = LoginFormValidation(
        tenantSlugError = if (tenantSlug.isBlank()) "El slug del negocio es obligatorio" else null,
        emailError = emailValidator.validate(email),
        passwordError = if (password.isBlank()) "La contraseña es obligatoria" else null,
    )
}
