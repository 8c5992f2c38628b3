package com.brarolia.pos.db

/**
 * Purchase summary aggregated by product — Purchases grouped by product.
 */
data class SelectPurchaseSummary(
    val product_id: String,
    val product_name: String?,
    val sku: String?,
    val category_name: String,
    val supplier_name: String?,
    val total_qty: Double?,
    val total_cost_cents: Long?,
    val avg_cost_cents: Long?,
    val last_purchase_date: String?,
)
