/*
 * Date range with optional supplier and category narrowing, both unset by default.
 */
package com.brarolia.pos.reports

data class PurchaseReportFilters(
    val dateFrom: String,
    val dateTo: String,
    val supplierId: String? = null,
    val categoryId: String? = null,
)
