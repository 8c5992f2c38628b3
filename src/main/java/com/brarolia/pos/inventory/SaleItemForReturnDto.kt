/*
 * Holds one sold line for a return, with quantities sold, returned and available, its units, base
 * factor and amounts in cents.
 */
package com.brarolia.pos.inventory

data class SaleItemForReturnDto(
    val saleItemId: String,
    val productId: String,
    val productName: String,
    val sku: String,
    val quantitySold: Double,
    val quantityReturned: Double,
    val quantityAvailable: Double,
    val unit: String,
    val baseUnit: String,
    val baseFactor: Double,
    val lineTotalCents: Long,
    val lineDiscountCents: Long,
)
