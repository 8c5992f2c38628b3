/*
 * Per-register sales count and total in cents, with every field non-null.
 */
package com.brarolia.pos.db

data class SalesByRegister(
    val register_id: String,
    val branch_id: String,
    val sales_count: Long,
    val total_cents: Long
)
