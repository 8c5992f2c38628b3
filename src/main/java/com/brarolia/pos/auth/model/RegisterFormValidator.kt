/*
 * Checks all six registration fields in one pass; email and password rules come from the injected
 * validators, and phone validity comes from MxPhone normalization.
 */
package com.brarolia.pos.auth.model

import com.brarolia.pos.core.password.ConnectionHolder
import com.brarolia.pos.core.password.PasswordPolicy
import com.brarolia.pos.shared.api.util.MxPhone

class RegisterFormValidator(
    private val emailValidator: ConnectionHolder = ConnectionHolder(),
    private val passwordValidator: PasswordPolicy = PasswordPolicy(),
) {

    /**
     * No check stops the others, so every error appears together; confirmPassword must match
     * adminPassword exactly, including spaces and case.
     */
    fun validateRegister(
        businessName: String,
        adminName: String,
        adminEmail: String,
        adminPhone: String,
        adminPassword: String,
        confirmPassword: String,
    ): RegisterFormValidation = RegisterFormValidation(
        businessNameError = if (businessName.isBlank()) "El nombre del negocio es obligatorio" else null,
        adminNameError = if (adminName.isBlank()) "Tu nombre es obligatorio" else null,
        adminEmailError = emailValidator.validate(adminEmail),
        adminPhoneError = if (MxPhone.normalize(adminPhone) == null) {
            "Escribe tu WhatsApp a 10 dígitos"
        } else {
            // Only a null from MxPhone.normalize is an error, and the normalized value itself is
            // discarded.
            null
        },
        adminPasswordError = passwordValidator.validate(adminPassword),
        confirmPasswordError = if (confirmPassword != adminPassword) "Las contraseñas no coinciden" else null,
    )
}
