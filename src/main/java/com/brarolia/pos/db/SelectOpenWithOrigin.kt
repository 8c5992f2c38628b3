/*
 * Immutable row holding a cost in Long cents, a Double remaining quantity, and a nullable source
 * reference and folio.
 */
package com.brarolia.pos.db

data class SelectOpenWithOrigin(
    val id: String,
    val unit_cost_cents: Long,
    val cost_is_estimated: Long,
    val quantity_remaining: Double,
    val received_at: String,
    val source_type: String,
    val source_ref: String?,
    val source_folio: String?,
)
