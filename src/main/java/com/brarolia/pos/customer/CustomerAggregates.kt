/*
 * Immutable purchase totals in cents; lastPurchaseAt is null when unknown.
 */
package com.brarolia.pos.customer

data class CustomerAggregates(val purchaseCount: Long, val totalCents: Long, val lastPurchaseAt: String?)
