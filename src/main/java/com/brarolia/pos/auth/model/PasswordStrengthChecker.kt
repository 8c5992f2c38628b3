/*
 * Rates a password by its length and character mix.
 */
package com.brarolia.pos.auth.model

object PasswordStrengthChecker {

    /**
     * The branches run in order: "Abcdefg1" is Strong, "abcdefg1" is Fair, and any 7-character
     * password is Weak.
     */
    fun check(password: String): PasswordStrength = when {
        password.length >= 8 &&
            password.any { it.isUpperCase() } &&
            password.any { it.isDigit() } -> PasswordStrength.Strong

        password.length >= 8 &&
            (password.any { it.isUpperCase() } || password.any { it.isDigit() }) -> PasswordStrength.Fair

        else -> PasswordStrength.Weak
    }
}
