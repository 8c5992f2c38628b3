/*
 * Holds a product name, a Double unit count that allows fractional quantities, and revenue in
 * cents.
 */
package com.brarolia.pos.dashboard

data class TopProduct(val name: String, val units: Double, val revenueCents: Long)
