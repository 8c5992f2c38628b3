/*
 * One sale in a customer's history, listed by listSales, with a return flag.
 */
package com.brarolia.pos.customer

data class SaleSummary(
    val saleId: String,
    val folio: String,
    val createdAt: String,
    val totalCents: Long,
    val hasReturn: Boolean,
)
