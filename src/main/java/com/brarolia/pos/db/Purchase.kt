/*
 * Carries one purchase row as immutable values.
 */
package com.brarolia.pos.db

/**
 * Unlike Promotion, times here are Strings; only supplier_name and synced_at may be null.
 */
data class Purchase(
    val id: String,
    val folio: String,
    val tenant_id: String,
    val branch_id: String,
    val supplier_id: String,
    val supplier_name: String?,
    val invoice_folio: String,
    val purchase_date: String,
    val status: String,
    val total_cost_cents: Long,
    val user_id: String,
    val created_at: String,
    val synced_at: String?
)
