package com.brarolia.pos.core.session

/**
 * Estado autenticado que el cliente HTTP inyecta en cada request:
 *   - `Authorization: Bearer <accessToken>`
 *   - el `permsVersion` conocido (para detectar un cambio de permisos en la
 *     respuesta y avisar).
 */
class AuthSession {

    /**
     * Each response's X-Ventia-Perms-Version is compared with this value; while it is null, no
     * perms-change signal fires.
     */
    var permsVersion: String? = null
        private set

    private var accessToken: String? = null

    fun setAccessToken(value: String) { accessToken = value }
    fun setPermsVersion(value: String) { permsVersion = value }
    /**
     * After this, requests carry no Authorization header and the perms comparison stops.
     */
    fun clearSession() { accessToken = null; permsVersion = null }

    /** `Bearer <accessToken>` para el header `Authorization`, o null si no hay sesión. */
    val authorizationHeader: String?
        get() = accessToken?.let { "Bearer $it" }
}
