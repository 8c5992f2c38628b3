/*
 * Product data for quick sale, with units sold, pinning, stock and a nullable base price.
 */
package com.brarolia.pos.sync

data class QuickSaleProduct(
    val productId: String,
    val name: String,
    val sku: String,
    val baseUnit: String,
    val sellsByWeight: Boolean,
    val basePrice: Double?,
    val unitsSold: Double,
    val isPinned: Boolean,
    val stock: Double,
)
