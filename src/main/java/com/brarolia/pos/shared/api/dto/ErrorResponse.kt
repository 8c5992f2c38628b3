package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

/** Error body of the backend; details carries extra string values (e.g. activeDeviceLabel). */
@Serializable
data class ErrorResponse(
    val code: String,
    val message: String,
    val details: Map<String, String>? = null,
)
