/*
 * Describes a product waiting for a weight before it enters the cart.
 */
package com.brarolia.pos.cart

data class PendingWeightProduct(
    val productId: String,
    val productName: String,
    val sku: String,
    val baseUnit: String,
    val basePrice: Double?,
)
