/*
 * Pairs the registering email with its verification code.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class RegisterVerifyRequest(
    val email: String,
    val code: String,
)
