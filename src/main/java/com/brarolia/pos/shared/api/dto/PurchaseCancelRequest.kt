/*
 * Identifies a purchase to cancel, with the user and the cancellation time.
 */
package com.brarolia.pos.shared.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PurchaseCancelRequest(
    val id: String,
    val userId: String,
    val cancelledAt: String,
)
