/*
 * Holds one row that combines an allocation with sale, product, sale-line and lot columns, and as
 * a data class it compares and copies by all twenty-two fields.
 */
package com.brarolia.pos.db

/**
 * lot_id and every lot_* field are nullable, so a row can carry no lot, and cent amounts are Long
 * while quantities are Double.
 */
data class SelectSaleAllocations(
    val allocation_id: String,
    val lot_id: String?,
    val product_id: String,
    val sale_id: String?,
    val sale_item_id: String?,
    val qty_consumed: Double,
    val unit_cost_cents: Long,
    val is_estimated: Long,
    val consumed_at: String,
    val sale_created_at: String,
    val product_name: String,
    val sku: String,
    val line_total_cents: Long,
    val line_discount_cents: Long,
    val quantity_in_base: Double,
    val lot_source_type: String?,
    val lot_received_at: String?,
    val lot_unit_cost_cents: Long?,
    val lot_remaining: Double?,
    val lot_cost_is_estimated: Long?,
    val lot_source_ref: String?,
    val lot_source_folio: String?,
)
