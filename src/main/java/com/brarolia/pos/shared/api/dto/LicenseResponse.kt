/*
 * Licence reply; revoked defaults to false when the JSON omits it.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class LicenseResponse(
    /** Signed licence token (JWS). */
    val license: String,
    val plan: String,
    val revoked: Boolean = false,
)
