/*
 * One promotion's discount totals and its percentage of all discounts.
 */
package com.brarolia.pos.reports

data class DiscountRow(
    val promoName: String,
    val applications: Long,
    val units: Double,
    val discountCents: Long,
    val pctOfTotal: Double,
)
