/*
 * Sign-up details for a new business and its admin user, plus a platform string; the fiscal fields
 * default to null when omitted.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterStartRequest(
    val businessName: String,
    val adminName: String,
    val adminEmail: String,
    val password: String,
    val adminPhone: String?,
    val fiscalRfc: String? = null,
    val fiscalAddress: String? = null,
    val platform: String,
)
