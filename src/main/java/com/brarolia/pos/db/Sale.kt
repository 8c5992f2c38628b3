/*
 * Holds one sale record as an immutable value, with money kept as whole cents in Long fields and
 * the sync, void, cash-close and customer fields nullable.
 */
package com.brarolia.pos.db

/**
 * As a data class, two sales are equal only when every field matches, and copy() builds an altered
 * sale without changing this one.
 */
data class Sale(
    val id: String,
    val folio: String,
    val tenant_id: String,
    val branch_id: String,
    val register_id: String,
    val user_id: String,
    val status: String,
    val subtotal_cents: Long,
    val discount_cents: Long,
    val total_cents: Long,
    val change_cents: Long,
    val created_at: String,
    val synced_at: String?,
    val voided_at: String?,
    val void_reason: String?,
    val voided_by_user_id: String?,
    val cash_close_id: String?,
    val customer_id: String?
)
