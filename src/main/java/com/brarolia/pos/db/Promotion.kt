/*
 * Carries one promotion row as immutable values: discount settings, target product or category,
 * active window, caps and running usage totals.
 */
package com.brarolia.pos.db

/**
 * Nullable fields, such as deleted_at and both caps, may be absent.
 */
data class Promotion(
    val id: String,
    val name: String,
    val description: String?,
    val discount_type: String,
    val discount_value: Double,
    val scope: String,
    val product_id: String?,
    val category_id: String?,
    val manual_status: String,
    val priority: Long,
    val starts_at: Long,
    val ends_at: Long,
    val max_applications: Long?,
    val max_discount_cents: Long?,
    val current_applications: Long,
    val current_discount_cents: Long,
    val created_by: String?,
    val created_at: Long,
    val updated_at: Long,
    val deleted_at: Long?
)
