package com.brarolia.pos.core.password

/** Checks an e-mail address typed in a form: the error to show, or null when it is valid. */
class EmailValidator {
    fun validate(email: String): String? = when {
        email.isBlank() -> "El correo es obligatorio"
        !EMAIL.matches(email.trim()) -> "Escribe un correo válido"
        else -> null
    }

    private companion object {
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}

/** The sign-in forms know the e-mail check under this name. */
typealias ConnectionHolder = EmailValidator
