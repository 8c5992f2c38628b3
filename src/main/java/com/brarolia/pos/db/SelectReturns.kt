package com.brarolia.pos.db

// ── Returns report ───────────────────────────────────────────────────────

data class SelectReturns(
    val id: String,
    val folio: String,
    val sale_folio: String,
    val refund_amount_cents: Long,
    val refund_method: String,
    val reason: String,
    val reason_category: String,
    val created_at: String,
    val user_id: String,
    val user_name: String?,
)
