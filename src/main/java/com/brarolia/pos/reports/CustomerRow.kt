/*
 * Holds one customer's purchase totals in cents, last purchase, days since it, and the active and
 * new flags.
 */
package com.brarolia.pos.reports

data class CustomerRow(
    val customerId: String,
    val name: String,
    val phone: String?,
    val purchaseCount: Long,
    val totalCents: Long,
    val ticketAvgCents: Long,
    val lastPurchaseAt: String?,
    val daysSinceLastPurchase: Int?,
    val active: Boolean,
    val isNew: Boolean,
)
