/*
 * Bundles per-customer rows with report-wide counts, average ticket and top customer name.
 */
package com.brarolia.pos.reports

data class CustomerReportResult(
    val rows: List<CustomerRow>,
    val activeCount: Int,
    val newCount: Int,
    val inactiveCount: Int,
    val avgTicketCents: Long,
    val topCustomerName: String?,
)
