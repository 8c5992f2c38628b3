/*
 * Immutable record of one register shift, compared by value as a data class.
 */
package com.brarolia.pos.db

data class Caja_shift(
    val id: String,
    val tenant_id: String,
    val branch_id: String,
    val register_id: String,
    val business_date: String,
    val cashier_user_id: String,
    val cashier_name: String,
    val opening_fund_cents: Long,
    val opened_at: String,
    val status: String,
    val closed_at: String?,
    val cash_close_id: String?,
    val created_at: String,
    val updated_at: String,
    val synced_at: String?,
)
