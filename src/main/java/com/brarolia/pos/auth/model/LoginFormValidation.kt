/*
 * Holds per-field login errors, where null means that field passed.
 */
package com.brarolia.pos.auth.model

data class LoginFormValidation(
    val tenantSlugError: String? = null,
    val emailError: String? = null,
    val passwordError: String? = null,
) {
    /**
     * Recomputed on each read from all three error fields.
     */
    val valid: Boolean
        get() = tenantSlugError == null && emailError == null && passwordError == null
}
