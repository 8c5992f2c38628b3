package com.brarolia.pos.core.session

/**
 * Evento «la sesión fue revocada».
 *
 * [deviceLabel] = etiqueta del dispositivo, si se conoce. Null para el 401
 * genérico del cliente HTTP.
 */
data class SessionRevoked(val deviceLabel: String? = null)
