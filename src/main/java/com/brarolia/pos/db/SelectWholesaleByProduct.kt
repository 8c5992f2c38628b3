/*
 * Per-product row pairing wholesale and retail totals: money as Long cents, quantities as Double
 * units.
 */
package com.brarolia.pos.db

data class SelectWholesaleByProduct(
    val product_id: String,
    val product_name: String?,             // puede venir NULL
    val sku: String?,
    val category_name: String,
    val wholesale_cents: Long,
    val retail_cents: Long,
    val wholesale_units: Double,
    val retail_units: Double
)
