/*
 * Per-product sold quantity; qty is nullable, so a row may carry no sum.
 */
package com.brarolia.pos.db

data class SumSoldByProduct(
    val product_id: String,
    val qty: Double?
)
