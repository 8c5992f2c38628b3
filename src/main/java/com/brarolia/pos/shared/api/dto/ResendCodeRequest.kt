/*
 * Asks for the verification code to be sent again to email.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ResendCodeRequest(
    val email: String,
)
