package com.brarolia.pos.auth.model

import com.brarolia.pos.auth.api.AuthApiException

object AuthErrors {
    /**
     * Keys must equal AuthApiException.code exactly; codes not listed fall through to the backend
     * message in messageFor.
     */
    private val MESSAGES = mapOf(
        "EMAIL_ALREADY_EXISTS" to "Ese correo ya tiene una cuenta. Intenta recuperar tu acceso.",
        "BUSINESS_NAME_EXISTS" to "Ya existe un negocio con ese nombre. Prueba con otro.",
        "VALIDATION_ERROR" to "Revisa los datos: hay un campo con formato inválido.",
        "TURNSTILE_FAILED" to "No pudimos verificar que eres humano. Intenta de nuevo.",
        "CODE_INVALID" to "El código no es correcto. Revísalo e inténtalo de nuevo.",
        "CODE_EXPIRED" to "El código expiró. Pide uno nuevo.",
        "TOO_MANY_ATTEMPTS" to "Demasiados intentos. Espera un momento antes de reintentar.",
        "PENDING_REGISTRATION_NOT_FOUND" to "No encontramos un registro pendiente. Vuelve a empezar.",
        "RESEND_TOO_SOON" to "Espera unos segundos antes de pedir otro código.",
        "CODE_DELIVERY_FAILED" to "No pudimos enviar el correo con el código. Intenta de nuevo.",
        "INVALID_CREDENTIALS" to "Correo o contraseña incorrectos.",
        "ACCOUNT_DISABLED" to "Tu cuenta está desactivada. Contacta al administrador de tu negocio.",
        "RATE_LIMITED" to "Demasiados intentos. Espera un momento e inténtalo de nuevo.",
    )

    /**
     * Maps an auth error to a user-facing message: known codes first, then the backend's
     * own message if not blank, then a generic network line. Errors that are not
     * [AuthApiException] never leak raw exception text. RESEND_TOO_SOON with a positive
     * `retryAfterSeconds` in details names the wait in seconds.
     */
    fun messageFor(throwable: Throwable): String {
        val apiError = throwable as? AuthApiException
            ?: return "No pudimos conectar con el servidor. Revisa tu conexión e inténtalo de nuevo."
        // Runs before the MESSAGES lookup so a usable wait overrides the fixed text; otherwise
        // that fixed text is used.
        if (apiError.code == "RESEND_TOO_SOON") {
            val seconds = retryAfterSecondsOf(throwable)
            // For example, retryAfterSeconds "30" yields "Espera 30 segundos antes de pedir otro
            // código."
            if (seconds != null) return "Espera $seconds segundos antes de pedir otro código."
        }
        // Blank backend messages are skipped so the user never gets an empty notice.
        return MESSAGES[apiError.code]
            ?: apiError.message.takeIf { it.isNotBlank() }
            ?: "No pudimos conectar con el servidor. Revisa tu conexión e inténtalo de nuevo."
    }

    /** The positive `retryAfterSeconds` in an auth error's details, or null. */
    @JvmStatic
    fun retryAfterSecondsOf(throwable: Throwable): Int? {
        val apiError = throwable as? AuthApiException ?: return null
        // Values are text; non-numeric entries become null, and zero or negatives are dropped
        // next.
        val seconds = apiError.details?.get("retryAfterSeconds")?.toIntOrNull() ?: return null
        return seconds.takeIf { it > 0 }
    }
}
