/*
 * Pairs one product id with one category id.
 */
package com.brarolia.pos.db

data class Cached_product_category(
    val product_id: String,
    val category_id: String,
)
