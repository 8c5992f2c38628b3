/*
 * Holds one closed register session as an immutable record: money is in whole cents as Long,
 * counts are Long, and timestamps are strings.
 */
package com.brarolia.pos.db

/**
 * Data-class equality and copy cover every field, and shift_id, business_date, notes and synced_at
 * are the only nullable ones.
 */
data class Cash_register_close (
  val id: String,
  val folio: String,
  val user_id: String,
  val register_id: String,
  val branch_id: String,
  val opened_at: String,
  val closed_at: String,
  val cash_theoretical_cents: Long,
  val cash_counted_cents: Long,
  val cash_difference_cents: Long,
  val card_total_cents: Long,
  val transfer_total_cents: Long,
  val grand_total_cents: Long,
  val sales_count: Long,
  val refunds_cash_total_cents: Long,
  val refunds_card_total_cents: Long,
  val refunds_transfer_total_cents: Long,
  val refunds_count: Long,
  val opening_fund_cents: Long,
  val shift_id: String?,
  val business_date: String?,
  val notes: String?,
  val created_at: String,
  val synced_at: String?
)
