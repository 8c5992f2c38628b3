/*
 * Serializable payload naming a voided sale, its reason, the voiding user and its folio.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SaleVoidedPayload(
    val saleId: String,
    val reason: String,
    val userId: String,
    val folio: String,
)
