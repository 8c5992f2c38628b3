/*
 * Records one refund against a sale as an immutable value, with the amount in whole cents.
 */
package com.brarolia.pos.db

/**
 * The sale is referenced by both id and folio; notes, cash_close_id and synced_at may be null.
 */
data class Sale_return (
    val id: String,
    val folio: String,
    val sale_id: String,
    val sale_folio: String,
    val tenant_id: String,
    val branch_id: String,
    val register_id: String,
    val user_id: String,
    val refund_method: String,
    val refund_amount_cents: Long,
    val reason_category: String,
    val reason: String,
    val notes: String?,
    val cash_close_id: String?,
    val created_at: String,
    val synced_at: String?
)
