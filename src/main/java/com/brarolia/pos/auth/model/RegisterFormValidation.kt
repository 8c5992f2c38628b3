/*
 * Carries one nullable error message per registration field, plus a flag that says whether the
 * form is valid.
 */
package com.brarolia.pos.auth.model

data class RegisterFormValidation(
    val businessNameError: String? = null,
    val adminNameError: String? = null,
    val adminEmailError: String? = null,
    val adminPhoneError: String? = null,
    val adminPasswordError: String? = null,
    val confirmPasswordError: String? = null,
) {
    /**
     * It is set at construction, so copy() recomputes it; it is true only when all six errors are
     * null.
     */
    val isValid: Boolean =
        businessNameError == null &&
            adminNameError == null &&
            adminEmailError == null &&
            adminPhoneError == null &&
            adminPasswordError == null &&
            confirmPasswordError == null
}
