package com.brarolia.pos.core.password

/** Password rule of the forms: at least 8 characters, 1 capital letter and 1 digit; null when it is met. */
class PasswordPolicy {
    fun validate(password: String): String? = when {
        password.length < 8 -> "La contraseña debe tener al menos 8 caracteres"
        password.none { it.isUpperCase() } -> "La contraseña debe tener al menos 1 mayúscula"
        password.none { it.isDigit() } -> "La contraseña debe tener al menos 1 número"
        else -> null
    }
}
