/*
 * Product record with identifiers, base unit and minimum stock; sells_by_weight and is_active are
 * typed as Long, not Boolean.
 */
package com.brarolia.pos.db

data class Cached_product(
    val id: String,
    val name: String,
    val sku: String,
    val barcode: String?,
    val description: String?,
    val base_unit: String,
    val sells_by_weight: Long,
    val min_stock: Double,
    val is_active: Long,
    val image_url: String?,
    val updated_at: String,
    val extra_data: String?,
)
