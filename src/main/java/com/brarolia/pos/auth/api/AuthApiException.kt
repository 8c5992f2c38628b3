/*
 * Carries an auth error's code, message and optional string details.
 */
package com.brarolia.pos.auth.api

class AuthApiException(
    val code: String,
    override val message: String,
    val details: Map<String, String>? = null,
) : Exception(message)
