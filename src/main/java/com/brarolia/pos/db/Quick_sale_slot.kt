/*
 * Holds one row pairing a product id with a Long slot number.
 */
package com.brarolia.pos.db

data class Quick_sale_slot(
    val product_id: String,
    val slot: Long,
)
