/*
 * Immutable row pairing a product's identity and unit data with sales counts.
 */
package com.brarolia.pos.customer

data class AffinityRow(val productId: String, val name: String, val sku: String, val baseUnit: String, val sellsByWeight: Boolean, val distinctSales: Long, val lastPurchaseAt: String)
