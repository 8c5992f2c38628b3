/*
 * Maps each database customer summary row to a CustomerRow with cents, days since last purchase
 * and active/new flags, then folds those rows into report-wide counts and an overall average
 * ticket.
 */
package com.brarolia.pos.reports

import com.brarolia.pos.db.EnaroDb
import kotlin.math.roundToLong
import kotlinx.datetime.LocalDate

class DatabaseCustomerReportSource(
    private val database: EnaroDb,
) : CustomerReportSource {

    override fun buildReport(since: String, todayEpochDays: Long): CustomerReportResult {
        // total_cents is rounded to whole cents, and the per-customer average uses integer
        // division, so 1000 cents over 3 purchases gives 333.
        val rows = database.customerReportQueries.selectCustomerSummary().executeAsList().map { row ->
            val total = row.total_cents.roundToLong()
            val lastPurchase = row.last_purchase_at
            CustomerRow(
                customerId = row.customer_id,
                name = row.name,
                phone = row.phone,
                purchaseCount = row.purchase_count,
                totalCents = total,
                ticketAvgCents = if (row.purchase_count > 0) total / row.purchase_count else 0L,
                lastPurchaseAt = lastPurchase,
                daysSinceLastPurchase = lastPurchase?.let { daysSince(it, todayEpochDays) },
                active = lastPurchase != null && lastPurchase >= since,
                isNew = row.created_at >= since,
            )
        }
        val revenue = rows.sumOf { it.totalCents }
        val totalPurchases = rows.sumOf { it.purchaseCount }
        // Inactive counts only customers who have purchases but no purchase on or after since;
        // topCustomerName is the first row with a positive total, so it follows query order.
        return CustomerReportResult(
            rows = rows,
            activeCount = rows.count { it.active },
            newCount = rows.count { it.isNew },
            inactiveCount = rows.count { it.purchaseCount > 0 && !it.active },
            avgTicketCents = if (totalPurchases > 0) revenue / totalPurchases else 0L,
            topCustomerName = rows.firstOrNull { it.totalCents > 0 }?.name,
        )
    }

    /**
     * Parses the first ten characters as an ISO date, and a parse failure yields null instead of
     * throwing.
     */
    private fun daysSince(purchaseDate: String, today: Long): Int? =
        runCatching { (today - LocalDate.parse(purchaseDate.take(10)).toEpochDays()).toInt() }.getOrNull()
}
